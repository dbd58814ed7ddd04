/*
 * Exercises the account flows end to end. Each test launches MainActivity, opens a dialog through
 * its public show methods, fills it and sends. It then waits until the reply is handled before
 * checking alerts, toasts, the drawer menu, SharedPref and the server's outbox, which keeps the
 * links that would be mailed.
 */
package com.quarolor.android;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTestBase {

    /**
     * Field ids in the order their values are passed to fillAndSend: email, then password.
     */
    private static final int[] CREDENTIALS = {R.id.input_email, R.id.input_password};

    /**
     * Reads the visibility of a drawer menu item, which is how the tests tell the signed-in menu
     * from the signed-out one.
     */
    private static boolean visible(MainActivity main, int item) {
        return main.mainNavigationView.getMenu().findItem(item).isVisible();
    }

    /** Sign up sends the account and shows the server's answer; the user is not signed in yet. */
    @Test
    public void signUpShowsServerAlert() {
        MainActivity main = launchMain();
        // The null is cast so that the call resolves to the MenuItem parameter type.
        main.showSignUpDialog((MenuItem) null);
        fillAndSend(CREDENTIALS, "ann@example.com", "secret");
        // The progress HUD closing marks the reply as handled, since ApiHelper answers on another
        // thread.
        waitFor(() -> !main.progressHUD.isShowing());
        assertEquals("Your account is created: follow the link sent to ann@example.com to confirm it", alertMessage());
        // Exactly one link was mailed; the account still needs confirming, so there is no sign-in
        // yet.
        assertEquals(1, server.outbox.size());
        assertFalse(app.sharedPref.userLogged());
    }

    /** A subscriber's sign-in rebuilds the drawer, stores the subscription and hides the banner. */
    @Test
    public void signInRebuildsDrawerAndHidesBannerForSubscriber() {
        MainActivity main = launchMain();
        server.addAccount("ann@example.com", "secret");
        // The end date lies far ahead, so the subscription is current for the test.
        server.makeSubscriber("ann@example.com", "2999-12-31");
        main.showSignInDialog((MenuItem) null);
        fillAndSend(CREDENTIALS, "ann@example.com", "secret");
        // Sign-in finishes asynchronously, so the test waits on the stored flag rather than on the
        // HUD.
        waitFor(() -> app.sharedPref.userLogged());
        assertTrue(visible(main, R.id.nav_fg_account) && visible(main, R.id.nav_fg_answers) && visible(main, R.id.nav_dialog_logout));
        assertFalse(visible(main, R.id.nav_dialog_sign_in) || visible(main, R.id.nav_dialog_sign_up));
        TextView header = main.mainNavigationView.getHeaderView(0).findViewById(R.id.nav_header_title);
        assertEquals("ann@example.com", header.getText().toString());
        assertTrue(app.sharedPref.isSubscriber());
        assertEquals("2999-12-31", app.sharedPref.getSubscriberUntil());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
    }

    /** The sign-in dialog's forgot-password link mails a sign-in link. */
    @Test
    public void forgotPasswordMailsSignInLink() {
        MainActivity main = launchMain();
        server.addAccount("ann@example.com", "secret");
        main.showSignInDialog((MenuItem) null);
        // The link sits inside the sign-in dialog and opens the forgot-password dialog, whose only
        // field is the email.
        click(latest(AlertDialog.class).findViewById(R.id.forgot_password));
        fillAndSend(new int[]{R.id.input_email}, "ann@example.com");
        waitFor(() -> !main.progressHUD.isShowing());
        assertEquals("A sign-in link was sent to ann@example.com", alertMessage());
        assertTrue(server.outbox.get(0).startsWith("quarolor://sign_in?data="));
    }

    /** The mailed sign-up link, opened as a VIEW intent, confirms the account and signs in. */
    @Test
    public void signUpConfirmLinkSignsIn() {
        MainActivity main = launchMain();
        main.showSignUpDialog((MenuItem) null);
        fillAndSend(CREDENTIALS, "ann@example.com", "secret");
        waitFor(() -> !main.progressHUD.isShowing());
        // Opens the mailed link the way the system would, as a VIEW intent delivered to a new
        // MainActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.outbox.get(0)));
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        waitFor(() -> app.sharedPref.userLogged());
        assertEquals(main.getString(R.string.thank_you_confirm_sign_up), ShadowToast.getTextOfLatestToast());
        assertTrue(visible(linked, R.id.nav_dialog_logout));
        // The server accepting the stored token shows that the confirmed session is live there
        // too.
        assertEquals(200, post("user_info", "session_token", app.sharedPref.getSessionToken()).status);
    }

    /** Log out clears the local state, ends the old session at the server and rebuilds the drawer. */
    @Test
    public void logOutClearsStateAndEndsSession() {
        MainActivity main = launchMain();
        signIn(main, "ann@example.com", "secret");
        String token = app.sharedPref.getSessionToken();
        main.showLogOutDialog((MenuItem) null);
        // bt_accent is the confirming button of the log-out dialog.
        click(latest(Dialog.class).findViewById(R.id.bt_accent));
        // Checked without waiting, since the local state is cleared when the button is pressed;
        // the drawer change below is awaited instead.
        assertFalse(app.sharedPref.userLogged());
        assertEquals("", app.sharedPref.getPassword());
        assertEquals("", app.sharedPref.getSessionToken());
        waitFor(() -> visible(main, R.id.nav_dialog_sign_in));
        assertFalse(visible(main, R.id.nav_dialog_logout));
        // The old token now gets 401, so the session is over at the server, not only locally.
        assertEquals(401, post("user_info", "session_token", token).status);
    }

    /** Each input rule refuses one harmless mistake with its toast and keeps its dialog open. */
    @Test
    public void inputRulesRefuseWithToast() {
        MainActivity main = launchMain();
        main.showSignUpDialog((MenuItem) null);
        // Each refused dialog stays open, and fillAndSend returns it; "a@b" fails the email rule.
        assertTrue(fillAndSend(CREDENTIALS, "a@b", "secret").isShowing());
        assertEquals(main.getString(R.string.enter_your_email), ShadowToast.getTextOfLatestToast());
        main.showSignInDialog((MenuItem) null);
        // "x" fails the password rule.
        assertTrue(fillAndSend(CREDENTIALS, "ann@example.com", "x").isShowing());
        assertEquals(main.getString(R.string.enter_your_password), ShadowToast.getTextOfLatestToast());
        main.showChangePasswordDialog();
        // The new password and its confirmation differ, so no request is made.
        assertTrue(fillAndSend(new int[]{R.id.input_current, R.id.input_new, R.id.input_confirm}, "secret", "newer", "newest").isShowing());
        assertEquals(main.getString(R.string.passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        // A plain View tagged with a definition text is passed as the pressed button.
        View noButton = new View(main);
        noButton.setTag("Domestic animal");
        main.showResultNoDialog(noButton);
        assertTrue(fillAndSend(new int[]{R.id.input_pattern}, "").isShowing());
        assertEquals(main.getString(R.string.enter_your_pattern), ShadowToast.getTextOfLatestToast());
        // The HUD never opened, so none of the refused inputs reached the server.
        assertFalse(main.progressHUD.isShowing());
    }

    /** Refused sign-ins: a wrong password (401) and an unknown email (404) show their dialogs. */
    @Test
    public void refusedSignInsShowTheirDialogs() {
        MainActivity main = launchMain();
        server.addAccount("ann@example.com", "secret");
        main.showSignInDialog((MenuItem) null);
        fillAndSend(CREDENTIALS, "ann@example.com", "wrong");
        waitFor(() -> !main.progressHUD.isShowing());
        assertEquals(main.getString(R.string.invalid_password_msg), alertMessage());
        main.showSignInDialog((MenuItem) null);
        fillAndSend(CREDENTIALS, "bob@example.com", "secret");
        waitFor(() -> !main.progressHUD.isShowing());
        assertEquals(main.getString(R.string.invalid_user_msg), alertMessage());
        assertFalse(app.sharedPref.userLogged());
    }
}
