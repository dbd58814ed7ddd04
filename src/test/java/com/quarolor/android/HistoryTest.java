/*
 * Tests the search history shown in history_list and kept in MainActivity.historyWords. History is
 * built by searching through SearchTest's helpers. The test then reads each row's word and the
 * resource its icon was made from, re-runs entries by clicking them, and checks that searches
 * which find nothing add no entry. Each navigation is awaited by comparing the shown fragment with
 * the one captured before the click.
 */
package com.quarolor.android;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarolor.android.ui.fragments.NotFoundFragment;
import com.quarolor.android.ui.fragments.SearchFragment;

import org.junit.Test;

import static com.quarolor.android.SearchTest.view;
import static com.quarolor.android.SearchTest.searchFromHome;
import static com.quarolor.android.SearchTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTestBase {

    private static RecyclerView history(MainActivity main) {
        return main.findViewById(R.id.history_list);
    }

    private static String word(View row) {
        return ((TextView) row.findViewById(R.id.history_word)).getText().toString();
    }

    private static int icon(View row) {
        // Robolectric's shadow drawable records the resource id the drawable was created from, so
        // the icon can be compared with R.drawable ids.
        return shadowOf(((ImageButton) row.findViewById(R.id.history_icon)).getDrawable()).getCreatedFromResId();
    }

    /** Entries newest first with their icons; a row or its icon re-runs without re-adding; clear empties. */
    @Test
    public void historyListsReRunsAndClears() {
        MainActivity main = launchMain();
        SearchFragment cat = searchFromHome(main, "cat");
        // Clicking the first synonym of CAT opens a new search for it, which becomes the newest
        // entry. The wait lasts until the shown fragment changes.
        click(((RecyclerView) view(cat, R.id.synonymous_list)).getChildAt(0));
        waitFor(() -> shown(main) != cat);

        RecyclerView rows = history(main);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("KITTY", word(rows.getChildAt(0)));
        // The synonym entry carries the book icon and the typed search the search icon, so the
        // icon tells the two kinds of entry apart.
        assertEquals(R.drawable.ic_book_white_24dp, icon(rows.getChildAt(0)));
        assertEquals("CAT", word(rows.getChildAt(1)));
        assertEquals(R.drawable.ic_search_black_24dp, icon(rows.getChildAt(1)));

        // Each re-run is detected by the shown fragment changing from the one captured just before
        // the click.
        Object kitty = shown(main);
        click(rows.getChildAt(1));
        waitFor(() -> shown(main) != kitty);
        assertEquals("CAT", ((SearchFragment) shown(main)).search);
        Object again = shown(main);
        click(history(main).getChildAt(0).findViewById(R.id.history_icon));
        waitFor(() -> shown(main) != again);
        assertEquals("KITTY", ((SearchFragment) shown(main)).search);
        // After two re-runs there are still two entries, so re-running from the history adds no
        // duplicate.
        assertEquals(2, main.historyWords.size());

        click(main.findViewById(R.id.history_clear_btn));
        // Clear removes every row and hides its own button.
        assertEquals(0, history(main).getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.history_clear_btn).getVisibility());
    }

    /** Slip (a): after a found search then a not-found one, the history keeps the found search only; a failed re-run drops nothing. */
    @Test
    public void notFoundSearchDropsOnlyItsOwnEntry() {
        MainActivity main = launchMain();
        // The c?t search is found and recorded; typing qqqqq into its view then leads to
        // NotFoundFragment.
        type(searchFromHome(main, "c?t").getView(), "qqqqq");
        waitFor(() -> shown(main) instanceof NotFoundFragment);
        Object notFound = shown(main);
        // doSearch is called directly with the history source. After the shown fragment changes,
        // historyWords must still hold only C?T.
        main.doSearch("QQQQQ", "history");
        waitFor(() -> shown(main) != notFound);
        assertEquals(1, main.historyWords.size());
        assertEquals("C?T", word(history(main).getChildAt(0)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_clear_btn).getVisibility());
    }

    /** Rule: a first search that finds nothing leaves the history empty and its clear button hidden. */
    @Test
    public void notFoundFirstSearchLeavesHistoryEmpty() {
        MainActivity main = launchMain();
        // The text goes through SearchTest.type on the whole window, with no earlier search in
        // this run.
        type(main.getWindow().getDecorView(), "qqqqq");
        waitFor(() -> shown(main) instanceof NotFoundFragment);
        // The adapter count is checked rather than child views, so an entry not yet laid out would
        // still count.
        assertEquals(0, history(main).getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.history_clear_btn).getVisibility());
    }
}
