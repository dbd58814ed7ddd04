/*
 * Robolectric tests of the contact screens. ContactFragment is the menu, ContactProposeFragment
 * suggests a new definition, and ContactFormFragment serves the info, bug and other requests. Each
 * test opens the menu from the navigation drawer, then clicks inside whatever destination()
 * returns. send() presses the send button and reads the toast at once, which checks each
 * validation step before a valid submission goes to the server and the screen returns to the menu.
 */
package com.quarolor.android;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.quarolor.android.ui.fragments.ContactFormFragment;
import com.quarolor.android.ui.fragments.ContactFragment;
import com.quarolor.android.ui.fragments.ContactProposeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactTest extends AppTestBase {

    /**
     * The drawer action may finish on a later looper pass, so this waits until ContactFragment is
     * the destination.
     */
    private MainActivity openContact() {
        MainActivity main = launchMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_fg_contact, 0);
        waitFor(() -> destination(main) instanceof ContactFragment);
        return main;
    }

    private static View view(MainActivity main, int id) {
        // Looks only inside the current destination's view, so an id shared by several contact
        // screens resolves to the one on top. requireView throws if that fragment has no view.
        return destination(main).requireView().findViewById(id);
    }

    private void send(MainActivity main, String expectedToast) {
        click(view(main, R.id.btn_send));
        // The toast is read right after the click, so this suits only validation failures that
        // need no server reply.
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    /** New definition: each empty field has its toast, then "suggest_answer" thanks and goes back. */
    @Test
    public void newDefinitionIsValidatedThenSuggested() {
        MainActivity main = openContact();
        click(view(main, R.id.lyt_new_def));
        assertTrue(destination(main) instanceof ContactProposeFragment);
        // The propose screen puts the new-definition title in its toolbar.
        assertEquals(app.getString(R.string.contact_new_def_title),
                ((TextView) view(main, R.id.toolbar_title)).getText().toString());
        // Going back and in again checks that the propose screen can be left and reopened before
        // the validation steps begin.
        click(view(main, R.id.btn_back));
        waitFor(() -> destination(main) instanceof ContactFragment);
        click(view(main, R.id.lyt_new_def));

        // Fields are checked in the order email, definition, answer. Each send fails on the first
        // empty field, and filling it moves the toast on to the next.
        send(main, app.getString(R.string.enter_your_email));
        ((EditText) view(main, R.id.input_email)).setText("ann@example.com");
        send(main, app.getString(R.string.enter_your_definition));
        ((EditText) view(main, R.id.input_definition)).setText("domestic animal");
        send(main, app.getString(R.string.enter_your_answer));
        ((EditText) view(main, R.id.input_answer)).setText("cat");
        // With all three fields filled, the request goes to the server. The wait covers its reply,
        // after which the menu is back with the thank-you toast.
        click(view(main, R.id.btn_send));
        waitFor(() -> destination(main) instanceof ContactFragment);
        assertEquals(app.getString(R.string.suggest_thank_you), ShadowToast.getTextOfLatestToast());
    }

    /** Info, bug and other open the form with their own title; a short message is refused, then "contact" is sent. */
    @Test
    public void formsCarryTheirTitleAndSendContact() {
        MainActivity main = openContact();
        int[] rows = {R.id.lyt_ask_info, R.id.lyt_bug, R.id.lyt_other};
        int[] titles = {R.string.contact_ask_info_title, R.string.contact_bug_title, R.string.contact_other_title};
        // Each row opens the same ContactFormFragment under a different title. The last row,
        // other, is left open so its requestType can be checked.
        for (int i = 0; i < rows.length; i++) {
            click(view(main, rows[i]));
            assertTrue(destination(main) instanceof ContactFormFragment);
            assertEquals(app.getString(titles[i]),
                    ((TextView) view(main, R.id.toolbar_title)).getText().toString());
            // Back is pressed after every row but the last, so the loop ends on the other form.
            if (i < rows.length - 1) {
                click(view(main, R.id.btn_back));
                waitFor(() -> destination(main) instanceof ContactFragment);
            }
        }
        assertEquals("other", ((ContactFormFragment) destination(main)).requestType);

        send(main, app.getString(R.string.enter_your_email));
        ((EditText) view(main, R.id.input_email)).setText("ann@example.com");
        ((EditText) view(main, R.id.input_message)).setText("too short");
        send(main, app.getString(R.string.enter_your_message));
        ((EditText) view(main, R.id.input_message)).setText("Where do the words come from?");
        click(view(main, R.id.btn_send));
        waitFor(() -> destination(main) instanceof ContactFragment);
        assertEquals(app.getString(R.string.contact_thank_you), ShadowToast.getTextOfLatestToast());
    }

    /** Rule: a reply that comes after the user left the form is dropped (the stand-in is held meanwhile). */
    @Test
    public void contactReplyAfterLeavingIsDropped() {
        MainActivity main = openContact();
        click(view(main, R.id.lyt_bug));
        ((EditText) view(main, R.id.input_email)).setText("ann@example.com");
        ((EditText) view(main, R.id.input_message)).setText("Where do the words come from?");
        // Holding server's monitor keeps the send from being answered until the back press has
        // been handled, so the reply is late by construction.
        synchronized (server) {
            view(main, R.id.btn_send).performClick();
            // onBackPressed leaves the form for ContactFragment, and the idle runs that navigation
            // while the request is still waiting.
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the HUD closes, the late reply has been processed, and the menu must still be the
        // destination.
        waitFor(() -> !main.progressHUD.isShowing());
        assertTrue(destination(main) instanceof ContactFragment);
    }
}
