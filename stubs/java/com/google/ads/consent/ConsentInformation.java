// Stand-in for the Google ad consent SDK's ConsentInformation (an ad service, which asks Google's servers):
// the consent status is kept on the device in SharedPreferences, UNKNOWN until the form stores a choice.
// Outside the EEA (DEBUG_GEOGRAPHY_NOT_EEA) no consent is needed, so an unknown status reads PERSONALIZED;
// otherwise (EEA, or no location known) the stored status is reported. Answers are posted to the main thread.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static final String PREFS = "ads_consent_stand_in";
    private static final String KEY_STATUS = "consent_status";
    private static ConsentInformation instance;

    private final Context context;
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ConsentInformation(app);
        }
        return instance;
    }

    /**
     * Takes effect on any device in this stub; the real SDK applies a debug geography only on test
     * devices.
     */
    public void setDebugGeography(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs().edit().putString(KEY_STATUS, status.name()).apply();
    }

    /**
     * publisherIds are ignored and onFailedToUpdateConsentInfo is never called, unlike the real
     * method, which asks Google's servers and reports failures.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        ConsentStatus stored = ConsentStatus.valueOf(prefs().getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
        final ConsentStatus status = (stored == ConsentStatus.UNKNOWN
                && debugGeography == DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA) ? ConsentStatus.PERSONALIZED : stored;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(status);
            }
        });
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
