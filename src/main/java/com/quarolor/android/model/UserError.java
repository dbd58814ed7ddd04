/*
 * One entry of an API reply's errors list, read by Gson from the JSON keys.
 */
package com.quarolor.android.model;

public class UserError {
    public String definition;
    public String answer;
    /** "O", "N" or empty. */
    public String reason;
}
