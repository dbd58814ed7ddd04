/*
 * Runs one API request off the main thread and reports back only through the handler's Message.
 * run() merges the caller's params with the stored language and tokens, posts them, and each of
 * its normal exits sends one message. On a JSON reply it also writes back to SharedPref: a new
 * session token for any action, and the ad settings when the "config" action succeeds. Both are
 * written before the message is sent, so the handler already sees them. The caller starts the
 * thread, and nothing here retries.
 */
package com.quarolor.android.helper;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.quarolor.android.R;
import com.quarolor.android.model.ApiResponse;
import com.quarolor.android.utils.SharedPref;
import com.quarolor.android.utils.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls one API action on its own thread: a form-encoded POST to api_url + action, with the
 * params plus lang and the session and FCM tokens. It hands one Message to the handler:
 * what 2 with the ApiResponse as obj when a JSON reply arrived (whatever its status),
 * the HTTP status when the server answered without 200, 0 when no connection could be made,
 * 1 when the reply could not be read as JSON.
 */
public class ApiHelper extends Thread {

    /**
     * In milliseconds; a server that can't be reached within 15 s ends as what 0.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * In milliseconds allowed between reads. A stall before the status line gives what 0; a stall
     * while reading the body gives what 1.
     */
    private static final int READ_TIMEOUT = 30000;

    private SharedPref sharedPref;
    private Context context;
    private Handler handler;
    private String action;
    private Map<String, String> params;

    public ApiHelper(SharedPref sharedPref, Context context, Handler handler, String action, Map<String, String> params) {
        this.sharedPref = sharedPref;
        this.context = context;
        this.handler = handler;
        this.action = action;
        this.params = params;
    }

    @Override
    public void run() {
        // A fresh map, so the caller's params are never changed. The stored values are put after
        // them, so a param named lang or one of the token names is overwritten.
        Map<String, String> postData = new HashMap<>();
        if (params != null) postData.putAll(params);
        postData.put("lang", sharedPref.getLang());
        postData.put("session_token", sharedPref.getSessionToken());
        postData.put("old_session_token", sharedPref.getOldSessionToken());
        postData.put("fcm_token", sharedPref.getFirebaseToken());
        postData.put("old_fcm_token", sharedPref.getOldFirebaseToken());

        // Declared outside the try so the finally can disconnect it on every exit, including the
        // early returns.
        HttpURLConnection connection = null;
        try {
            int code;
            try {
                URL url = new URL(context.getString(R.string.api_url) + action);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fields follow HashMap iteration order, so their order in the body is
                // unspecified.
                byte[] body = encode(postData).getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                code = connection.getResponseCode();
            } catch (IOException e) {
                send(0, null);
                return;
            }

            // Any non-200 status, for example 500, becomes the message's what and no body is read.
            // A status line that can't be parsed makes getResponseCode return -1.
            if (code != HttpURLConnection.HTTP_OK) {
                send(code, null);
                return;
            }

            ApiResponse apiResponse;
            try (InputStream in = connection.getInputStream()) {
                // Gson returns null for an empty body, which the check below turns into what 1,
                // the same as a malformed one.
                apiResponse = new Gson().fromJson(Tools.readText(in), ApiResponse.class);
            } catch (IOException | JsonParseException e) {
                apiResponse = null;
            }
            if (apiResponse == null) {
                send(1, null);
                return;
            }

            // Only a non-empty token replaces the stored one, so replies without a session_token
            // keep the current session.
            if (apiResponse.session_token != null && !apiResponse.session_token.isEmpty()) {
                sharedPref.setSessionToken(apiResponse.session_token);
            }
            // This status is the one inside the JSON. The HTTP status is already known to be 200
            // at this point.
            if ("config".equals(action) && apiResponse.status == 200 && apiResponse.data != null) {
                storeConfig(apiResponse.data);
            }

            // Sent whatever apiResponse.status says, so the handler has to check that status
            // itself.
            send(2, apiResponse);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Stores the served settings: interstitial_delay (ms), no_ads, no_banner, no_interstitial. */
    private void storeConfig(Map<String, Object> data) {
        // Each setting is written only when present with a usable type; a missing or mistyped key
        // leaves the stored value as it was.
        Object delay = data.get("interstitial_delay");
        // Gson reads JSON numbers in an Object map as Double, so 120000 arrives as 120000.0 and
        // longValue() gives 120000; a fractional part is dropped.
        if (delay instanceof Number) {
            sharedPref.setInterstitialDelay(((Number) delay).longValue());
        }
        Boolean noAds = toBoolean(data.get("no_ads"));
        if (noAds != null) sharedPref.setNoAds(noAds);
        Boolean noBanner = toBoolean(data.get("no_banner"));
        if (noBanner != null) sharedPref.setNoBanner(noBanner);
        Boolean noInterstitial = toBoolean(data.get("no_interstitial"));
        if (noInterstitial != null) sharedPref.setNoInterstitial(noInterstitial);
    }

    /**
     * Accepts JSON booleans and numbers: true or 1 give true, 0 gives false, and 0.5 gives true. A
     * string such as "true", or null, gives null, which the caller treats as absent.
     */
    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        return null;
    }

    /**
     * The message is delivered on the handler's own looper, so the receiving code runs on that
     * thread, not on this one.
     */
    private void send(int what, Object obj) {
        handler.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * Produces key=value pairs joined by '&', each side URL-encoded as UTF-8. For example, lang
     * "fr" and q "a b" give lang=fr&q=a+b in some order. A null value is sent as an empty one.
     */
    private static String encode(Map<String, String> data) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
