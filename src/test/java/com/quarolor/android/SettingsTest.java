package com.quarolor.android;

import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.quarolor.android.ui.fragments.HomeFragment;
import com.quarolor.android.ui.fragments.SearchFragment;
import com.quarolor.android.ui.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {

    private static void pick(int index) {
        AlertDialog dialog = latest(AlertDialog.class);
        dialog.getListView().performItemClick(null, index, index);
        assertFalse(dialog.isShowing());
    }

    /** Text size and search language dialogs store the choice and relabel; the lists draw at that size; Back then pops results. */
    @Test
    public void settingsAreStoredAndUsed() {
        MainActivity main = launchMain();
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.nav_fg_settings);
        waitFor(() -> destination(main) instanceof SettingsFragment);
        SettingsFragment settings = (SettingsFragment) destination(main);
        TextView sizeLabel = settings.requireView().findViewById(R.id.text_size);
        assertEquals(app.getString(R.string.text_medium), sizeLabel.getText().toString());

        click(settings.requireView().findViewById(R.id.text_size_ll));
        pick(2);
        assertEquals(1.4f, app.sharedPref.getTextSize(), 0f);
        assertEquals(app.getString(R.string.text_xl), sizeLabel.getText().toString());
        assertEquals(app.getString(R.string.changes_applied), ShadowToast.getTextOfLatestToast());

        click(settings.requireView().findViewById(R.id.search_language_ll));
        pick(4);
        assertEquals("fr", app.sharedPref.getLang());
        assertEquals("Fran\u00e7ais", ((TextView) settings.requireView().findViewById(R.id.search_language)).getText().toString());

        click(settings.requireView().findViewById(R.id.back_button_ll));
        assertTrue(((SwitchCompat) settings.requireView().findViewById(R.id.back_button_switch)).isChecked());
        assertTrue(app.sharedPref.backButton());

        main.onBackPressed();
        waitFor(() -> destination(main) instanceof HomeFragment);
        main.doSearch("C?T");
        waitFor(() -> shown(main) instanceof SearchFragment);
        RecyclerView list = shown(main).requireView().findViewById(R.id.spell_list);
        waitFor(() -> list.getChildCount() > 0);
        Spanned word = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.word)).getText();
        assertEquals(1.4f, word.getSpans(0, word.length(), RelativeSizeSpan.class)[0].getSizeChange(), 0f);

        main.onBackPressed();
        waitFor(() -> !(shown(main) instanceof SearchFragment));
        assertFalse(shown(main) instanceof HomeFragment);
    }
}
