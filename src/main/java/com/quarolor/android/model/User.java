/*
 * Account details from an API reply as Gson reads them; plus and moins stay null when absent, and
 * abonne stays 0.
 */
package com.quarolor.android.model;

public class User {
    public int abonne;
    /** Subscription end date, yyyy-MM-dd. */
    public String date_fin_abo;
    public Integer plus;
    public Integer moins;
}
