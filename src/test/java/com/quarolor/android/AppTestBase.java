/*
 * Shared Robolectric harness for the app's UI tests, giving each test its own ApiServer and the
 * application object. Its helpers drive the UI on the main looper: launching, clicking, filling
 * dialogs and signing in. Between steps they poll with waitFor while background requests are
 * answered. post() lets a test act as a second client over plain HTTP, to put state on the server
 * or read it back.
 */
package com.quarolor.android;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.gson.Gson;
import com.quarolor.android.model.ApiResponse;
import com.quarolor.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh API stand-in on the port that api_url names. The ad consent is
 * taken as already given, so MainActivity opens on its home screen; a test of the consent flow
 * clears it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A new server per test; tests configure it, add accounts, stop it, or synchronize on it to
     * delay its replies.
     */
    protected ApiServer server;
    /**
     * The Robolectric application object, through which tests reach sharedPref and the ad state
     * fields.
     */
    protected ThisApplication app;

    @Before
    public void startServer() {
        server = ApiServer.start(18080);
        app = (ThisApplication) RuntimeEnvironment.getApplication();
        // With PERSONALIZED in place the consent form stays closed on launch; AdsTest sets UNKNOWN
        // to test that form.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, letting ApiHelper's thread answer, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Up to 250 rounds with a 20 ms sleep each give background work about five seconds of real
        // time before the test fails. The looper is idled before each check so that replies posted
        // to it get handled.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // This is a real sleep, not looper time: the server and ApiHelper run on other
                // threads, whose progress the looper clock does not drive.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    protected static MainActivity launchMain() {
        // setup() takes the activity through create, start and resume. The extra idle runs work
        // that was posted during those steps.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    protected static Fragment shown(MainActivity main) {
        // Returns whatever fragment the activity's manager holds in the nav_host_fragment
        // container. destination() looks one level deeper, into that fragment's child manager.
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** The fragment on top of the nav host's own stack (the destination the user sees). */
    protected static Fragment destination(MainActivity main) {
        Fragment host = shown(main);
        List<Fragment> fragments = host.getChildFragmentManager().getFragments();
        // Fails with an index error when the child manager holds no fragments.
        return fragments.get(fragments.size() - 1);
    }

    /** The newest dialog still showing whose class is, or extends, the given one (the HUD aside). */
    protected static <T extends Dialog> T latest(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // getShownDialogs lists dialogs in the order they were shown, so the walk goes from the
        // end. The isShowing check skips dialogs that were dismissed.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    /** Types into the newest alert dialog's fields by id, then presses its positive button. */
    protected static AlertDialog fillAndSend(int[] ids, String... values) {
        // Idling first lets a dialog opened by a task that was just posted be shown before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latest(AlertDialog.class);
        // ids and values pair by index, so values needs at least ids.length entries. Each id must
        // name an EditText in the dialog, or the cast fails.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
        }
        // Clicking the positive button runs the dialog's own send handler. The dialog is returned
        // so a test can still inspect it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Signs in through the drawer's sign-in dialog with an account the stand-in already holds. */
    protected void signIn(MainActivity main, String email, String password) {
        // The account must exist on the server before the dialog is sent, or the sign-in is
        // refused and waitFor times out.
        server.addAccount(email, password);
        // The cast selects the MenuItem overload of showSignInDialog, which opens the dialog here
        // without any item.
        main.showSignInDialog((android.view.MenuItem) null);
        fillAndSend(new int[]{R.id.input_email, R.id.input_password}, email, password);
        // userLogged turning true shows that the sign-in reply was handled.
        waitFor(() -> app.sharedPref.userLogged());
    }

    protected static void click(View view) {
        // performClick runs the click listener at once, and the idle then runs whatever it posted
        // to the main looper.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the newest showing alert dialog, or null when none shows. */
    protected static String alertMessage() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()) {
                // Only the newest showing AlertDialog is examined. If it has no message view, null
                // is returned even when an older dialog has one.
                TextView message = dialogs.get(i).findViewById(android.R.id.message);
                return message == null ? null : message.getText().toString();
            }
        }
        return null;
    }

    /** Posts an action to the stand-in as another client would (name, value pairs) and reads the reply. */
    protected ApiResponse post(String action, String... pairs) {
        StringBuilder body = new StringBuilder();
        try {
            // pairs alternate name and value, so an odd count throws on pairs[i + 1]. Only the
            // values are URL-encoded; names are sent as given.
            for (int i = 0; i < pairs.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            // The action name is appended straight to api_url, and setDoOutput makes the request a
            // POST that carries the form body.
            HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(R.string.api_url) + action).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The reply body is read whole and parsed as an ApiResponse. On an HTTP error status
            // getInputStream throws, and the error surfaces as UncheckedIOException.
            return new Gson().fromJson(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8), ApiResponse.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Another player, signed in to the stand-in outside the app; returns its session token. */
    protected String otherPlayer(String email) {
        server.addAccount(email, "secret");
        // Every account made here has the password secret. The returned token lets a test act as
        // this player in later post calls.
        return post("sign_in", "email", email, "password", "secret").session_token;
    }
}
