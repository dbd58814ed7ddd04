/*
 * Screen shown when a search finds nothing: it offers a fresh search box, a search button and an
 * explanatory text. Three actions start a search with the box's text through
 * MainActivity.doSearch: the keyboard's search action, a hardware Enter key-down and a tap on the
 * search button. The search button shows a flag for the stored search language when it differs
 * from the app's locale language, and a grey-tinted icon otherwise. On tablets the card and the
 * button row are centred at a fixed width. The body text is file content loaded through Tools and
 * rendered as HTML.
 */
package com.quarolor.android.ui.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.quarolor.android.MainActivity;
import com.quarolor.android.R;
import com.quarolor.android.utils.SearchInputFilter;
import com.quarolor.android.utils.SharedPref;
import com.quarolor.android.utils.Tools;

public class NotFoundFragment extends Fragment {

    private View root;
    private Context mContext;
    private MainActivity mainActivity;
    public EditText searchInput;
    public boolean isReload;
    private SharedPref sharedPref;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // onActivityCreated reads the stored search language from here, so onAttach has to run
        // first.
        sharedPref = new SharedPref(mContext);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_not_found, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity = (MainActivity) getActivity();

        // Search input on top of the fragment
        searchInput = root.findViewById(R.id.search_input);
        // TextView applies filters in array order, so text is upper-cased before SearchInputFilter
        // sees it.
        InputFilter[] filters = new InputFilter[]{new InputFilter.AllCaps(),new SearchInputFilter(true)};
        searchInput.setFilters(filters);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes only the search action; any other IME action gets the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.doSearch(searchInput.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter starts a search, so one press does not search
                // twice; the matching key-up falls through and returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        ((MainActivity) getActivity()).doSearch(searchInput.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        // Search clear button
        ImageButton searchClear = root.findViewById(R.id.search_clear);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the box, focuses it and asks for the soft keyboard, so the user can type
                // a new query at once.
                searchInput.setText("");
                searchInput.requestFocus();
                ((InputMethodManager) NotFoundFragment.this.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchInput,InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Search button
        String appLanguage = Tools.getCurrentLocale(mContext).getLanguage();
        ImageButton searchButton = root.findViewById(R.id.search_button);
        // The comparison ignores case. Example: app locale "en" with stored language "fr" takes
        // this branch and shows the French flag.
        if (!appLanguage.equalsIgnoreCase(sharedPref.getLang())) {
            searchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A stored code outside these seven keeps the layout's own drawable, but with
            // FIT_CENTER scaling.
            switch (sharedPref.getLang()) {
                case "es":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_es));
                    break;
                case "en":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_en));
                    break;
                case "fr":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_fr));
                    break;
                case "de":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_de));
                    break;
                case "pt":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_pt));
                    break;
                case "it":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_it));
                    break;
                case "ca":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_ca));
                    break;
            }
        }else {
            searchButton.setScaleType(ImageView.ScaleType.CENTER);
            // Same language: the default icon stays and is tinted grey_60, with CENTER scaling.
            ImageViewCompat.setImageTintList(searchButton, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.grey_60)));
        }

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is fetched again on every tap instead of relying on the value
                // stored earlier.
                mainActivity = (MainActivity) getActivity();
                mainActivity.doSearch(searchInput.getText().toString());
            }
        });

        LinearLayout mainLayout = root.findViewById(R.id.not_found_layout);
        CardView notFoundView = root.findViewById(R.id.not_found_view);
        TextView notFoundTitle = root.findViewById(R.id.not_found_title);
        TextView notFoundText = root.findViewById(R.id.not_found_text);
        LinearLayout layoutButtons = root.findViewById(R.id.layout_buttons);

        if (Tools.isTablet(root.getContext())) {
            mainLayout.setGravity(Gravity.CENTER);
            // Converts 340 dp to pixels, rounding to nearest. Example: density 2.0 gives 340 × 2.0
            // + 0.5 = 680.5, which the int cast turns into 680 px.
            int fixWidth = (int) (340 * getContext().getResources().getDisplayMetrics().density + 0.5f);
            // The same width goes to the card and to the button row so that they line up.
            notFoundView.getLayoutParams().width = fixWidth;
            layoutButtons.setGravity(Gravity.CENTER);
            layoutButtons.getLayoutParams().width = fixWidth;
        }

        // Set title and text
        final String title = getString(R.string.not_found_title);
        final String info = getString(R.string.not_found_file);
        notFoundTitle.setText(title);
        // The not_found_file string is passed to Tools.getFileContent, and the text it returns is
        // parsed as HTML before display.
        notFoundText.setText(Html.fromHtml(Tools.getFileContent(mContext, info)));
    }

}
