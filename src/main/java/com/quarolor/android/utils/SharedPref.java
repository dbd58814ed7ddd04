/*
 * Wraps one private SharedPreferences file behind typed getters and setters, one key each. Every
 * setter opens its own editor and calls apply(), which updates memory at once and writes to disk
 * in the background. So a read right after a set sees the new value, but several sets are not one
 * atomic change. Unset strings read as "", never null, and each boolean has its own default.
 * ApiHelper reads the language and tokens for every request and writes back the session token and
 * the served ad settings.
 */
package com.quarolor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and account state, kept in one SharedPreferences file.
 */
public class SharedPref {

    /**
     * Changing it points every instance at a new, empty file, and all stored values are lost.
     */
    private static final String PREFS_NAME = "quarolor_prefs";

    private SharedPreferences sharedPreferences;

    public SharedPref(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        // Defaults to "", so a missing value goes to the server as an empty field rather than
        // being left out.
        return sharedPreferences.getString(key, "");
    }

    private void setString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    private boolean getBoolean(String key, boolean def) {
        return sharedPreferences.getBoolean(key, def);
    }

    private void setBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    // Launch and display settings

    public boolean isFirstLaunch() { return getBoolean("first_launch", true); }

    /**
     * first_launch reads true until false is stored, while was_first_launch below reads false by
     * default.
     */
    public void setFirstLaunch(boolean value) { setBoolean("first_launch", value); }

    public boolean wasFirstLaunch() { return getBoolean("was_first_launch", false); }

    public void setWasFirstLaunch(boolean value) { setBoolean("was_first_launch", value); }

    /** Search language code (e.g. "fr"). */
    public String getLang() { return getString("lang"); }

    /**
     * Whatever is stored here goes out as the lang field of every ApiHelper request.
     */
    public void setLang(String value) { setString("lang", value); }

    /** Text scale factor: 1.0, 1.2 or 1.4. */
    public float getTextSize() { return sharedPreferences.getFloat("text_size", 1.0f); }

    /**
     * Stored as a float; an unset value reads 1.0, meaning no scaling.
     */
    public void setTextSize(float value) { sharedPreferences.edit().putFloat("text_size", value).apply(); }

    public boolean backButton() { return getBoolean("back_button", false); }

    public void setBackButton(boolean value) { setBoolean("back_button", value); }

    // Account

    public String getEmail() { return getString("email"); }

    public void setEmail(String value) { setString("email", value); }

    /** The encrypted password used for auto sign-in (see Tools.encryptMsg). */
    public String getPassword() { return getString("password"); }

    /**
     * Takes text already encrypted by Tools.encryptMsg; a signed-out state leaves "" here.
     */
    public void setPassword(String value) { setString("password", value); }

    /** The encrypted new password, waiting for the server to accept the change. */
    public String getNewPassword() { return getString("new_password"); }

    public void setNewPassword(String value) { setString("new_password", value); }

    public boolean userLogged() { return getBoolean("user_logged", false); }

    public void setUserLogged(boolean value) { setBoolean("user_logged", value); }

    public boolean autoLogin() { return getBoolean("auto_login", false); }

    public void setAutoLogin(boolean value) { setBoolean("auto_login", value); }

    public boolean isSubscriber() { return getBoolean("subscriber", false); }

    public void setSubscriber(boolean value) { setBoolean("subscriber", value); }

    /** Subscription end date, yyyy-MM-dd. */
    public String getSubscriberUntil() { return getString("subscriber_until"); }

    public void setSubscriberUntil(String value) { setString("subscriber_until", value); }

    public String getSessionToken() { return getString("session_token"); }

    /**
     * ApiHelper calls this whenever a reply carries a non-empty session_token, so the stored
     * session follows the server.
     */
    public void setSessionToken(String value) { setString("session_token", value); }

    public String getOldSessionToken() { return getString("old_session_token"); }

    /**
     * Sent next to the current token on every request, as old_session_token.
     */
    public void setOldSessionToken(String value) { setString("old_session_token", value); }

    public String getFirebaseToken() { return getString("fcm_token"); }

    public void setFirebaseToken(String value) { setString("fcm_token", value); }

    public String getOldFirebaseToken() { return getString("old_fcm_token"); }

    /**
     * The FCM pair works like the session pair: both values go out with every request as fcm_token
     * and old_fcm_token.
     */
    public void setOldFirebaseToken(String value) { setString("old_fcm_token", value); }

    // Ads

    /** Remaining time (ms) of the interstitial countdown when it was last stopped; 0 when none. */
    public long getCountDownDelay() { return sharedPreferences.getLong("count_down_delay", 0L); }

    /**
     * Stores the remaining milliseconds, for example 45000 when 45 s were left.
     */
    public void setCountDownDelay(long value) { sharedPreferences.edit().putLong("count_down_delay", value).apply(); }

    /** Delay (ms) between interstitials, from the "config" call; 3 minutes by default. */
    public long getInterstitialDelay() { return sharedPreferences.getLong("interstitial_delay", 180000L); }

    /**
     * Written by ApiHelper from the config reply's interstitial_delay, truncated to whole
     * milliseconds.
     */
    public void setInterstitialDelay(long value) { sharedPreferences.edit().putLong("interstitial_delay", value).apply(); }

    public boolean noAds() { return getBoolean("no_ads", false); }

    /**
     * no_ads, no_banner and no_interstitial are written only from a successful config reply, and
     * only when the value is a boolean or a number.
     */
    public void setNoAds(boolean value) { setBoolean("no_ads", value); }

    public boolean noBanner() { return getBoolean("no_banner", false); }

    public void setNoBanner(boolean value) { setBoolean("no_banner", value); }

    public boolean noInterstitial() { return getBoolean("no_interstitial", false); }

    public void setNoInterstitial(boolean value) { setBoolean("no_interstitial", value); }

    public boolean getNonPersonalizedAds() { return getBoolean("non_personalized_ads", false); }

    public void setNonPersonalizedAds(boolean value) { setBoolean("non_personalized_ads", value); }

    public boolean mustConsent() { return getBoolean("must_consent", false); }

    /**
     * Both consent flags read false until a value is stored.
     */
    public void setMustConsent(boolean value) { setBoolean("must_consent", value); }
}
