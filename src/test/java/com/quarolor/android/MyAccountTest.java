package com.quarolor.android;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.quarolor.android.ui.fragments.MyAccountFragment;
import com.quarolor.android.ui.fragments.NoAdsFragment;
import com.quarolor.android.utils.Tools;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MyAccountTest extends AppTestBase {

    private static final String ANN = "ann@example.com";
    private static final int[] CHANGE = {R.id.input_current, R.id.input_new, R.id.input_confirm};

    /** The app reopened by Ann after she signed in to it (as a subscriber or not). */
    private MainActivity signedInMain(boolean subscriber) {
        MainActivity first = launchMain();
        server.addAccount(ANN, "secret");
        if (subscriber) server.makeSubscriber(ANN, "2999-12-31");
        first.showSignInDialog((MenuItem) null);
        fillAndSend(new int[]{R.id.input_email, R.id.input_password}, ANN, "secret");
        waitFor(() -> app.sharedPref.userLogged());
        return launchMain();
    }

    private static void openAccount(MainActivity main) {
        main.mainNavigationView.getMenu().performIdentifierAction(R.id.nav_fg_account, 0);
        waitFor(() -> destination(main) instanceof MyAccountFragment && !main.progressHUD.isShowing());
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** "user_info" fills the counts and points, the buttons by count, the end date and the avatar. */
    @Test
    public void myAccountShowsInfoOfSubscriber() {
        MainActivity main = signedInMain(true);
        String ann = app.sharedPref.getSessionToken();
        for (String answer : new String[]{"CAT", "DOG", "COW"}) {
            post("green_button", "session_token", ann, "query", "Domestic animal", "answer", answer);
        }
        String bob = otherPlayer("bob@example.com");
        String[] choices = {"1", "1", "3"};
        for (int id = 1; id <= 3; id++) {
            post("answer_vote", "session_token", bob, "id", String.valueOf(id), "choice", choices[id - 1]);
        }
        openAccount(main);
        assertEquals("2", text(main, R.id.good_answers));
        assertEquals("1", text(main, R.id.wrong_answers));
        assertEquals("1", text(main, R.id.nb_points));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_show_my_errors).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_show_answers).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_no_ads).getVisibility());
        assertEquals(String.format(main.getString(R.string.subscriber_until), Tools.getLongLocalisedDate("2999-12-31", main)),
                text(main, R.id.subscriber_until));
        ImageView avatar = main.findViewById(R.id.avatar);
        waitFor(() -> avatar.getDrawable() != null);
    }

    /** The change-password dialog sends "change_password" and then replaces the stored password. */
    @Test
    public void changePasswordReplacesStoredPassword() throws Exception {
        MainActivity main = signedInMain(false);
        openAccount(main);
        click(main.findViewById(R.id.btn_change_password));
        fillAndSend(CHANGE, "secret", "newer", "newer");
        waitFor(() -> !main.progressHUD.isShowing());
        assertEquals("Your password is changed", ShadowToast.getTextOfLatestToast());
        assertEquals("newer", Tools.decryptMsg(app.sharedPref.getPassword()));
        assertEquals(200, post("sign_in", "email", ANN, "password", "newer").status);
    }

    /** A refused change (wrong current password) shows its dialog and keeps the stored password. */
    @Test
    public void wrongCurrentPasswordKeepsStoredPassword() throws Exception {
        MainActivity main = signedInMain(false);
        main.showChangePasswordDialog();
        fillAndSend(CHANGE, "wrong", "newer", "newer");
        waitFor(() -> !main.progressHUD.isShowing());
        assertEquals(main.getString(R.string.invalid_password_msg), alertMessage());
        assertEquals("secret", Tools.decryptMsg(app.sharedPref.getPassword()));
    }

    /** The Home and My-account no-ads buttons both open the no-ads screen. */
    @Test
    public void noAdsButtonsOpenNoAdsScreen() {
        MainActivity main = signedInMain(false);
        NavController nav = Navigation.findNavController(main, R.id.nav_host_fragment);
        click(main.findViewById(R.id.btn_no_ads));
        assertTrue(destination(main) instanceof NoAdsFragment);
        openAccount(main);
        click(main.findViewById(R.id.btn_no_ads));
        assertTrue(destination(main) instanceof NoAdsFragment);
        assertEquals(R.id.nav_fg_account, nav.getPreviousBackStackEntry().getDestination().getId());
    }
}
