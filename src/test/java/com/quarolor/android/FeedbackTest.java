/*
 * Tests the feedback dialogs that MainActivity opens from a result's buttons, handing them a bare
 * View whose tag holds the query. The no path sends a reported pattern and shows the other-answers
 * dialog. On the yes path, a signed-out user signs in within the same flow before reaching the
 * answer dialog. Results are checked through dialog text, the shown fragment and, for yes, a post
 * to the server as a second player.
 */
package com.quarolor.android;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quarolor.android.ui.fragments.SearchFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class FeedbackTest extends AppTestBase {

    private static View resultButton(MainActivity main, String query) {
        // The dialogs get the query through the view's tag, so a detached View is enough to open
        // them.
        View button = new View(main);
        button.setTag(query);
        return button;
    }

    /** A reported pattern gets the other-answers dialog whose "yes please" searches the pattern. */
    @Test
    public void resultNoReportsPatternAndOffersItsSearch() {
        MainActivity main = launchMain();
        main.showResultNoDialog(resultButton(main, "Domestic animal"));
        // The pattern is typed in lower case; the reply lists CAT, and the follow-up search uses
        // the pattern upper-cased as C?T.
        fillAndSend(new int[]{R.id.input_pattern}, "c?t");
        waitFor(() -> !main.progressHUD.isShowing());
        Dialog answers = latest(Dialog.class);
        String message = ((TextView) answers.findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Thank you for your report") && message.contains("CAT"));
        // The primary button of the answers dialog opens a SearchFragment for the pattern.
        click(answers.findViewById(R.id.bt_primary));
        waitFor(() -> shown(main) instanceof SearchFragment);
        assertEquals("C?T", ((SearchFragment) shown(main)).search);
    }

    /** Signed out, "yes" asks to sign in first, then the answer dialog sends "green_button". */
    @Test
    public void resultYesSignsInThenSendsAnswer() {
        MainActivity main = launchMain();
        main.showResultYesDialog(resultButton(main, "Domestic animal"));
        // Signed out, the first dialog is the sign-in one titled please_sign_in. The account is
        // added after it opens and before the credentials are sent.
        TextView title = latest(AlertDialog.class).findViewById(R.id.sign_in_title);
        assertEquals(main.getString(R.string.please_sign_in), title.getText().toString());
        server.addAccount("ann@example.com", "secret");
        fillAndSend(new int[]{R.id.input_email, R.id.input_password}, "ann@example.com", "secret");
        waitFor(() -> !main.progressHUD.isShowing());
        // After the sign-in reply, the flow goes on by itself to the answer dialog with its
        // pattern field.
        assertNotNull(latest(AlertDialog.class).findViewById(R.id.input_pattern));
        fillAndSend(new int[]{R.id.input_pattern}, "xyz");
        waitFor(() -> !main.progressHUD.isShowing());
        assertEquals("Thank you: your answer will be checked by other players", alertMessage());
        String bob = otherPlayer("bob@example.com");
        // xyz reaches the server upper-cased; bob reads it back from answer_pending, whose data
        // holds it under reponse.
        assertEquals("XYZ", post("answer_pending", "session_token", bob).data.get("reponse"));
    }
}
