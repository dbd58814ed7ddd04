package com.quarolor.android;

import android.widget.EditText;

import com.quarolor.android.ui.fragments.NotFoundFragment;
import com.quarolor.android.ui.fragments.SearchFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SearchTest extends AppTestBase {

    @Test
    public void searchFromHomeOpensResultsThenNotFound() {
        MainActivity main = launchMain();
        EditText input = main.findViewById(R.id.search_input);
        input.setText("c?t");
        click(main.findViewById(R.id.search_button));
        waitFor(() -> shown(main) instanceof SearchFragment);
        assertEquals("C?T", ((SearchFragment) shown(main)).search);

        main.doSearch("QQQQQ");
        waitFor(() -> shown(main) instanceof NotFoundFragment);
        assertEquals(1, main.historyWords.size());
        assertEquals("C?T", main.historyWords.get(0).word);
    }
}
