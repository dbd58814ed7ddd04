/*
 * Tests ApiHelper, which sends an action with its parameters and reports back through a Handler
 * Message. The Message's what field carries a code and its obj field the parsed ApiResponse.
 * call() wires a main-looper Handler that copies the message it gets, then polls until one has
 * arrived. Tools.handleApiMessages turns failure codes into toasts. Before each call the server is
 * configured or stopped to produce each outcome.
 */
package com.quarolor.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quarolor.android.helper.ApiHelper;
import com.quarolor.android.model.ApiResponse;
import com.quarolor.android.utils.Tools;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ApiHelperTest extends AppTestBase {

    private Message call(String action, Map<String, String> params) {
        Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) takes a copy because the looper recycles the original once
                // handleMessage returns.
                got[0] = Message.obtain(msg);
            }
        };
        new ApiHelper(app.sharedPref, app, handler, action, params).start();
        waitFor(() -> got[0] != null);
        return got[0];
    }

    /** The "config" reply's settings are stored where MainActivity reads them. */
    @Test
    public void configStoresServedSettings() {
        // The config reply must carry the values set on the server into shared preferences. The
        // flags left untouched must read false.
        server.interstitialDelay = 5000;
        server.noBanner = true;
        assertEquals(2, call("config", null).what);
        assertEquals(5000L, app.sharedPref.getInterstitialDelay());
        assertTrue(app.sharedPref.noBanner());
        assertFalse(app.sharedPref.noAds());
        assertFalse(app.sharedPref.noInterstitial());
    }

    /** A refused action arrives as 2 with its status; an unknown action as 404 and no server as 0, each toasted. */
    @Test
    public void refusalsAndFailuresCarryTheirCodes() {
        server.addAccount("ann@example.com", "secret");
        Map<String, String> params = new HashMap<>();
        params.put("email", "ann@example.com");
        params.put("password", "wrong");
        // A wrong password still gets a reply, so what is 2, and the refusal appears as HTTP 401
        // in the response's status.
        Message refused = call("sign_in", params);
        assertEquals(2, refused.what);
        assertEquals(401, ((ApiResponse) refused.obj).status);

        // An action the server does not know gives 404 as the message code itself, which
        // handleApiMessages formats into server_error_code.
        Message unknown = call("no_such_action", null);
        assertEquals(404, unknown.what);
        Tools.handleApiMessages(app, unknown);
        assertEquals(String.format(app.getString(R.string.server_error_code), 404), ShadowToast.getTextOfLatestToast());

        // Once the server is stopped the connection fails, which is reported as code 0 and toasted
        // as no_connection.
        server.stop();
        Message offline = call("config", null);
        assertEquals(0, offline.what);
        Tools.handleApiMessages(app, offline);
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }
}
