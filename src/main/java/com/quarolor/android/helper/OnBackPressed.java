/*
 * A callback contract for handing a back press to whatever implements it.
 */
package com.quarolor.android.helper;

public interface OnBackPressed {
    void onBackPressed();
}
