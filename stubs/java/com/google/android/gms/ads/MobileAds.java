// Stand-in for MobileAds of the Google Mobile Ads SDK (an ad service): plain stand-in that lets the app's
// ad code run; initialising only logs the app id.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
        // Only logs, unlike the SDK, which starts itself here.
        Log.i("MobileAds", "Ads stand-in initialised for " + applicationId);
    }
}
