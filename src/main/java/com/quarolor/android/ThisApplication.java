/*
 * Holds app-wide state that the activities share: the search language tables, the SharedPref
 * wrapper, ad timing flags and the FCM token. MultiDex is installed as soon as the base context
 * attaches. onCreate starts the ads SDK and creates SharedPref, so sharedPref is null until then.
 */
package com.quarolor.android;

import android.app.Application;
import android.content.Context;
import android.os.CountDownTimer;

import androidx.multidex.MultiDex;

import com.quarolor.android.model.SearchLanguages;
import com.quarolor.android.utils.SharedPref;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class ThisApplication extends Application {

    private static String TAG = "ThisApplication";

    public SearchLanguages searchLanguages = new SearchLanguages();
    public SharedPref sharedPref;

    // global parameter for ads display
    public boolean freshStart = true;
    public boolean showInterstitial = false;
    /**
     * Milliseconds left before an interstitial may show; starts at 180000 (three minutes) and is
     * overwritten on each countdown tick.
     */
    public long delayBeforeInterstitial = 180000L;
    public CountDownTimer adCountDown;
    private InterstitialAd mInterstitialAd;

    // storing fcm token
    public String fcmToken;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize admob
        MobileAds.initialize(getApplicationContext(), ADMOB_APP_ID);

        // initialize shared preferences
        sharedPref = new SharedPref(this);
    }

    @Override
    public void onTerminate() {
        // when app terminates, the last stored ads count down delay
        // should be reset and set to 0 (zero)
        sharedPref.setCountDownDelay(0L);
        super.onTerminate();
    }

    /**
     * Cancels any running timer first, so only one countdown updates the flags. It ticks every
     * 1000 ms; e.g. newCountDown(5000) lowers delayBeforeInterstitial step by step, then sets
     * showInterstitial to true.
     */
    public void newCountDown(long delay) {
        if (adCountDown != null) {
            adCountDown.cancel();
            adCountDown = null;
        }
        adCountDown = new CountDownTimer(delay, 1000) {
            public void onTick(long millisUntilFinished) {
                delayBeforeInterstitial = millisUntilFinished;
            }

            public void onFinish() {
                showInterstitial = true;
            }
        }.start();
    }

    public static String ADMOB_APP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    public static String ADMOB_INTER_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static String ADMOB_PUB_ID = "pub-XXXXXXXXXXXXXXXX";

}
