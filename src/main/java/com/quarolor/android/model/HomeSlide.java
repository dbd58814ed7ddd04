/*
 * A plain title-and-text holder with no logic of its own.
 */
package com.quarolor.android.model;

public class HomeSlide {
    public String title;
    public String text;
}
