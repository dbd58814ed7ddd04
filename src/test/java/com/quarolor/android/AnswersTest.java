/*
 * Robolectric tests of the answer-voting and my-errors screens against the ApiServer from
 * AppTestBase. post() puts other players' data on the server; the app then signs in through its
 * own dialog and is relaunched. waitFor polls the main looper until the views reflect the server's
 * reply. The last test synchronizes on server while it navigates away, so the reply comes only
 * after the user has left.
 */
package com.quarolor.android;

import android.os.Looper;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.quarolor.android.model.User;
import com.quarolor.android.ui.fragments.HomeFragment;
import com.quarolor.android.ui.fragments.SearchFragment;
import com.quarolor.android.ui.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnswersTest extends AppTestBase {

    /** The app reopened by a player who signed in to it before. */
    private MainActivity signedInMain(String email) {
        // The first launch only serves to sign in, which leaves the user logged in through shared
        // preferences. The second launch builds the activity with that state already in place.
        signIn(launchMain(), email, "secret");
        return launchMain();
    }

    private static String proposed(MainActivity main) {
        TextView answer = main.findViewById(R.id.answer_proposed);
        // Returns null when the answer view is absent, which the voting test expects once no
        // pending answer remains.
        return answer == null ? null : answer.getText().toString();
    }

    /** The answers screen shows another player's answer; accept shows the next, reject leaves none. */
    @Test
    public void answersVoteThroughPendingAnswers() {
        // Bob proposes CAT and then DOG for the same query, so ann's queue holds two entries in
        // that order.
        String bob = otherPlayer("bob@example.com");
        post("green_button", "session_token", bob, "query", "Domestic animal", "answer", "CAT");
        post("green_button", "session_token", bob, "query", "Domestic animal", "answer", "DOG");
        MainActivity main = signedInMain("ann@example.com");
        main.mainNavigationView.getMenu().performIdentifierAction(R.id.nav_fg_answers, 0);
        waitFor(() -> "CAT".equals(proposed(main)));
        // Accepting CAT moves on to DOG and toasts a thank-you. Rejecting DOG empties the queue,
        // and the scroll view's first child becomes the no-answers text.
        click(main.findViewById(R.id.btn_accept));
        waitFor(() -> "DOG".equals(proposed(main)));
        assertEquals("Thank you for your vote", ShadowToast.getTextOfLatestToast());
        click(main.findViewById(R.id.btn_reject));
        waitFor(() -> proposed(main) == null);
        NestedScrollView scroll = main.findViewById(R.id.nested_scroll_view);
        assertEquals(main.getString(R.string.no_answers), ((TextView) scroll.getChildAt(0)).getText().toString());
        // Bob's user_info counts one vote from each button, in plus and moins.
        User author = post("user_info", "session_token", bob).user;
        assertEquals(1, (int) author.plus);
        assertEquals(1, (int) author.moins);
    }

    /** My errors lists a rejected answer; its row and its icon each run a definition search. */
    @Test
    public void myErrorsRowAndIconSearchTheDefinition() {
        MainActivity main = signedInMain("ann@example.com");
        // Ann's COW answer is sent under her own session token. Bob's answer_vote on id 1 then
        // puts it in ann's errors, which the wait expects to hold exactly one row.
        post("green_button", "session_token", app.sharedPref.getSessionToken(), "query", "Domestic animal", "answer", "COW");
        post("answer_vote", "session_token", otherPlayer("bob@example.com"), "id", "1", "choice", "3");
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.nav_fg_my_errors);
        // The list may not exist until the fragment has been created, hence the null check before
        // the rows are counted.
        waitFor(() -> main.findViewById(R.id.errors_list) != null
                && ((RecyclerView) main.findViewById(R.id.errors_list)).getChildCount() == 1);
        RecyclerView list = main.findViewById(R.id.errors_list);
        // The row click searches first and the icon click second. historyWords keeps the newest
        // entry at index 0, so index 1 holds the row's query and index 0 the icon's definition
        // search.
        click(list.getChildAt(0));
        waitFor(() -> shown(main) instanceof SearchFragment);
        click(list.getChildAt(0).findViewById(R.id.error_accessor));
        // The icon's search shows the progress HUD, so waiting for the HUD to close waits for the
        // reply.
        waitFor(() -> !main.progressHUD.isShowing());
        assertEquals(2, main.historyWords.size());
        assertEquals("Domestic animal", main.historyWords.get(1).word);
        assertEquals("definition", main.historyWords.get(0).historyType);
    }

    /** With no errors, a toast tells so and the screen goes back. */
    @Test
    public void myErrorsNoneFoundToastsAndGoesBack() {
        MainActivity main = signedInMain("ann@example.com");
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.nav_fg_my_errors);
        // Ann has no answers on the server, so the my-errors screen toasts and navigates back to
        // home.
        waitFor(() -> main.getString(R.string.no_errors_found).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(destination(main) instanceof HomeFragment);
    }

    /** Rule: a my-errors reply that comes after the user went on to another screen (the stand-in held meanwhile) leaves it shown. */
    @Test
    public void myErrorsReplyAfterLeavingIsDropped() {
        MainActivity main = signedInMain("ann@example.com");
        // While this thread holds server's monitor, both navigations finish on the main looper
        // before the my-errors request can be answered.
        synchronized (server) {
            Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.nav_fg_my_errors);
            shadowOf(Looper.getMainLooper()).idle();
            Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.nav_fg_settings);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once released, the HUD closing shows the late reply was handled. One more idle runs
        // anything it posted, and settings must still be the destination.
        waitFor(() -> !main.progressHUD.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(destination(main) instanceof SettingsFragment);
    }
}
