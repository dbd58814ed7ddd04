package com.quarolor.android;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quarolor.android.adapter.AdapterErrorsList;
import com.quarolor.android.adapter.AdapterWordsList;
import com.quarolor.android.model.UserError;
import com.quarolor.android.model.Word;
import com.quarolor.android.ui.fragments.HomeFragment;
import com.quarolor.android.ui.fragments.NotFoundFragment;
import com.quarolor.android.ui.fragments.SearchFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTestBase {

    /** Types the query in the screen's search box and presses its search button. */
    static void type(View screen, String query) {
        ((EditText) screen.findViewById(R.id.search_input)).setText(query);
        click(screen.findViewById(R.id.search_button));
    }

    /** Searches from Home, then waits for the results. */
    static SearchFragment searchFromHome(MainActivity main, String query) {
        type(main.getWindow().getDecorView(), query);
        waitFor(() -> shown(main) instanceof SearchFragment);
        return (SearchFragment) shown(main);
    }

    static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static int rows(Fragment fragment, int id) {
        return ((RecyclerView) view(fragment, id)).getAdapter().getItemCount();
    }

    private static void filter(SearchFragment results, String tag) {
        click(((ViewGroup) view(results, R.id.letters_filters_line)).findViewWithTag(tag));
    }

    /** The search button on Home, the IME action on results and Enter on not-found all search. */
    @Test
    public void searchFromHomeResultsAndNotFoundScreens() {
        MainActivity main = launchMain();
        SearchFragment results = searchFromHome(main, "c?t");
        assertEquals("C?T", results.search);
        assertEquals(3, rows(results, R.id.spell_list));

        EditText input = view(results, R.id.search_input);
        input.setText("qqqqq");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shown(main) instanceof NotFoundFragment);

        input = view(shown(main), R.id.search_input);
        input.setText("cat");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> shown(main) instanceof SearchFragment);
        assertEquals("CAT", ((SearchFragment) shown(main)).search);
        assertEquals(1, rows(shown(main), R.id.definitions_list));
    }

    /** With two sections the section buttons filter them; a word with a definition searches it. */
    @Test
    public void sectionFilterAndWordTapRunDefinitionSearch() {
        MainActivity main = launchMain();
        SearchFragment results = searchFromHome(main, "cat");
        assertEquals(View.VISIBLE, view(results, R.id.sections_filters).getVisibility());
        click(view(results, R.id.btn_section_def));
        assertEquals(View.GONE, view(results, R.id.synonymous_list_lyt).getVisibility());
        assertEquals(View.VISIBLE, view(results, R.id.definitions_list_lyt).getVisibility());
        click(view(results, R.id.btn_section_all));
        assertEquals(View.VISIBLE, view(results, R.id.synonymous_list_lyt).getVisibility());

        click(((RecyclerView) view(results, R.id.synonymous_list)).getChildAt(0));
        waitFor(() -> shown(main) != results);
        assertEquals("KITTY", ((SearchFragment) shown(main)).search);
        assertEquals("definition", main.historyWords.get(0).historyType);
    }

    /** With the back-button setting off, Back from a result stacks a fresh Home. */
    @Test
    public void backFromResultStacksFreshHome() {
        MainActivity main = launchMain();
        searchFromHome(main, "c?t");
        main.onBackPressed();
        waitFor(() -> shown(main) instanceof HomeFragment);
        assertTrue(((HomeFragment) shown(main)).isReload);
        assertFalse(main.isFinishing());
    }

    /** Rule: an empty query shows the enter_your_search toast and sends nothing. */
    @Test
    public void emptySearchShowsToastAndSendsNothing() {
        MainActivity main = launchMain();
        main.findViewById(R.id.search_button).performClick();
        assertEquals(main.getString(R.string.enter_your_search), ShadowToast.getTextOfLatestToast());
        assertFalse(main.progressHUD.isShowing());
        assertTrue(main.historyWords.isEmpty());
    }

    /** Rule: one section and one letter count hide both filter bars. */
    @Test
    public void singleSectionAndLetterCountHideFilterBars() {
        SearchFragment results = searchFromHome(launchMain(), "c?t");
        assertEquals(View.GONE, view(results, R.id.sections_filters).getVisibility());
        assertEquals(View.GONE, view(results, R.id.letters_filters).getVisibility());
    }

    /** Rule: only the found letter counts get buttons; a button or a row icon filters, the reset restores. */
    @Test
    public void letterFiltersNarrowRowsAndResetRestores() {
        SearchFragment results = searchFromHome(launchMain(), "animal");
        ViewGroup buttons = view(results, R.id.letters_filters_line);
        assertEquals(View.VISIBLE, buttons.findViewWithTag("3").getVisibility());
        assertEquals(View.VISIBLE, buttons.findViewWithTag("8").getVisibility());
        assertEquals(View.GONE, buttons.findViewWithTag("4").getVisibility());

        filter(results, "8");
        waitFor(() -> rows(results, R.id.best_match_list) == 1);
        click(buttons.getChildAt(buttons.getChildCount() - 1));
        waitFor(() -> rows(results, R.id.best_match_list) == 4);
        click(((RecyclerView) view(results, R.id.best_match_list)).getChildAt(0).findViewById(R.id.filter));
        waitFor(() -> rows(results, R.id.best_match_list) == 3);
    }

    /** Rule: a letter filter leaves a section hidden by the section filter hidden; the reset shows all. */
    @Test
    public void letterFilterKeepsSectionChoiceUntilReset() {
        SearchFragment results = searchFromHome(launchMain(), "cat");
        click(view(results, R.id.btn_section_def));
        filter(results, "5");
        waitFor(() -> rows(results, R.id.synonymous_list) == 1);
        assertEquals(View.GONE, view(results, R.id.synonymous_list_lyt).getVisibility());
        ViewGroup buttons = view(results, R.id.letters_filters_line);
        click(buttons.getChildAt(buttons.getChildCount() - 1));
        waitFor(() -> rows(results, R.id.synonymous_list) == 2);
        assertEquals(View.VISIBLE, view(results, R.id.synonymous_list_lyt).getVisibility());
    }

    /** Rule: a recycled row takes its new item's state: link accessor and click, error reason. */
    @Test
    public void recycledRowsTakeTheirOwnState() {
        Word linked = new Word("CAT");
        linked.hasDefinition = true;
        AdapterWordsList words = new AdapterWordsList(app, Arrays.asList(new Word("KITTY"), linked));
        RecyclerView.ViewHolder row = words.onCreateViewHolder(new FrameLayout(app), 0);
        words.onBindViewHolder(row, 0);
        words.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.accessor).getVisibility());
        words.onBindViewHolder(row, 0);
        assertFalse(row.itemView.findViewById(R.id.lyt_parent).hasOnClickListeners());

        UserError plain = new UserError();
        UserError rejected = new UserError();
        plain.definition = rejected.definition = "Domestic animal";
        plain.answer = rejected.answer = "COW";
        plain.reason = "";
        rejected.reason = "N";
        AdapterErrorsList errors = new AdapterErrorsList(app, Arrays.asList(plain, rejected));
        row = errors.onCreateViewHolder(new FrameLayout(app), 0);
        errors.onBindViewHolder(row, 0);
        errors.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.error_reason).getVisibility());
    }
}
