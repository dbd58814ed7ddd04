/*
 * Builds the results screen for one search from an ApiResponse and the query held in search. Both
 * must be set before onActivityCreated runs. That method fills up to four sections (spelling
 * answers, synonyms, definitions, best matches), each with its own RecyclerView and adapter.
 * Sections with no data are hidden and marked disabled. Two filter bars sit on top: one shows a
 * single section or all enabled ones, the other narrows the word lists by letter count. The enable
 * and visible flags keep the two filters from undoing each other. New searches, typed or from a
 * tapped word, go through MainActivity.doSearch, and the input is then reset to the current query.
 */
package com.quarolor.android.ui.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quarolor.android.MainActivity;
import com.quarolor.android.R;
import com.quarolor.android.adapter.AdapterDefinitionsList;
import com.quarolor.android.adapter.AdapterWordsList;
import com.quarolor.android.helper.OnBackPressed;
import com.quarolor.android.model.ApiDefinition;
import com.quarolor.android.model.ApiResponse;
import com.quarolor.android.model.ApiWord;
import com.quarolor.android.model.Word;
import com.quarolor.android.utils.AutoResizeTextView;
import com.quarolor.android.utils.SearchInputFilter;
import com.quarolor.android.utils.SharedPref;
import com.quarolor.android.utils.Tools;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("SameReturnValue")
public class SearchFragment extends Fragment implements OnBackPressed {

    private final static String TAG = "SearchFragment";

    /**
     * The query these results belong to, set by the caller before the view is built; it fills the
     * section titles, is put back into the input after each new search, and becomes the tag of the
     * green and red buttons.
     */
    public String search = "";
    /**
     * Results to display; onActivityCreated reads it without a null check, so it must be assigned
     * before then, while its search part may be null and is checked at each use.
     */
    public ApiResponse apiResponse;

    /**
     * Held from onAttach until onDetach, which sets it back to null; it is used for preferences,
     * locale and colour lookups.
     */
    private Context mContext;

    private ViewGroup rootContainer;
    private View root;

    /**
     * Created in onAttach, so it exists before onActivityCreated reads the back-button and
     * language settings.
     */
    private SharedPref sharedPref;

    private MainActivity mainActivity;

    private HorizontalScrollView sectionsFiltersView;
    private ViewGroup sectionsFilters, lettersFilters;
    private Button btnSectionAll, btnSectionSpell, btnSectionSyn, btnSectionDef, btnSectionMatch;

    private ViewGroup sectionSpell, sectionSynonymous, sectionDefinitions, sectionBestMatch;
    private RecyclerView recyclerViewSpell, recyclerViewSynonymous, recyclerViewDefinitions, recyclerViewBestMatch;
    private AdapterWordsList adapterSpell, adapterSynonymous, adapterBestMatch;
    private AdapterDefinitionsList adapterDefinitions;

    private EditText searchInput;
    private Button greenButton, redButton;

    /**
     * Each section has a pair of flags. Enable turns false once, in onActivityCreated, when the
     * section has no data. Visible tracks whether the section filter currently shows it, and
     * lettersFilter only changes sections whose Visible flag is true.
     */
    private boolean sectionSpellEnable = true;
    private boolean sectionSpellVisible = true;
    private boolean sectionSynonymousEnable = true;
    private boolean sectionSynonymousVisible = true;
    private boolean sectionDefinitionsEnable = true;
    private boolean sectionDefinitionsVisible = true;
    private boolean sectionBestMatchEnable = true;
    private boolean sectionBestMatchVisible = true;

    /**
     * Count of sections that received data; the section filter bar is shown only when it exceeds
     * one.
     */
    private int nbSections = 0;
    /**
     * Set when the response holds spelling answers.
     */
    private boolean isPatternSearch = false;

    /**
     * Distinct letter counts of every word shown in the spelling, synonym and best-match lists, in
     * order of first appearance; definitions add nothing. With two or more values the letter
     * filter bar is shown.
     */
    private List<Integer> letters = new ArrayList<>();

    /**
     * Keeps the context and builds SharedPref from it, because onActivityCreated needs both.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
        this.sharedPref = new SharedPref(context);
    }

    /**
     * Drops the context reference once the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.mContext = null;
    }

    /**
     * Only inflates the layout, without attaching it to the container; every view lookup and
     * binding happens later in onActivityCreated through root.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootContainer = container;
        this.root = inflater.inflate(R.layout.fragment_search, this.rootContainer, false);
        return this.root;
    }

    /**
     * Looks up every view, wires the search controls, and fills each result section in a fixed
     * order: spelling, synonyms, definitions, best match. After that it sets up the two filter
     * bars from the totals gathered along the way. The letter bar needs the final letters list and
     * the section bar needs the final nbSections, so both must come after all four sections are
     * built.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast assumes the host activity is MainActivity, which receives every new search.
        this.mainActivity = (MainActivity) getActivity();

        this.sectionsFiltersView = this.root.findViewById(R.id.sections_filters);
        this.sectionsFilters = this.root.findViewById(R.id.sections_filters_group);
        this.btnSectionAll = this.root.findViewById(R.id.btn_section_all);
        this.btnSectionSpell = this.root.findViewById(R.id.btn_section_spell);
        this.btnSectionSyn = this.root.findViewById(R.id.btn_section_syn);
        this.btnSectionDef = this.root.findViewById(R.id.btn_section_def);
        this.btnSectionMatch = this.root.findViewById(R.id.btn_section_best);
        this.sectionSpell = this.root.findViewById(R.id.spell_list_lyt);
        this.sectionSynonymous = this.root.findViewById(R.id.synonymous_list_lyt);
        this.sectionDefinitions = this.root.findViewById(R.id.definitions_list_lyt);
        this.sectionBestMatch = this.root.findViewById(R.id.best_match_list_lyt);

        this.greenButton = this.root.findViewById(R.id.btn_result_yes);
        this.redButton = this.root.findViewById(R.id.btn_result_no);

        // The back button is hidden when the stored preference turns it off; when shown, it hands
        // the press to the activity.
        ImageButton lettersFilterBack = this.root.findViewById(R.id.letters_filter_back);
        if(!this.sharedPref.backButton())
            lettersFilterBack.setVisibility(View.GONE);
        lettersFilterBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        this.searchInput = this.root.findViewById(R.id.search_input);
        this.searchInput.setText(search);
        // setFilters replaces any filters declared in the layout. Input is upper-cased first, then
        // passed through SearchInputFilter.
        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilter.AllCaps();
        filterArray[1] = new SearchInputFilter(true);
        this.searchInput.setFilters(filterArray);
        // The keyboard's search action starts a new search with the typed text, then puts the
        // current query back into the input. Other editor actions return false and stay unhandled.
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mainActivity.doSearch(searchInput.getText().toString());
                    searchInput.setText(search);
                    return true;
                }else{
                    return false;
                }
            }
        });
        // A hardware Enter key does the same as the search action; checking ACTION_DOWN alone
        // means one press fires one search rather than two.
        this.searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    mainActivity.doSearch(searchInput.getText().toString());
                    searchInput.setText(search);
                    return true;
                }
                return false;
            }
        });
        // The clear button empties the input, focuses it, and asks for the soft keyboard with
        // SHOW_IMPLICIT so the user can type right away.
        ImageButton searchClear = this.root.findViewById(R.id.search_clear);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                searchInput.requestFocus();
                InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // When the app locale's language differs from the saved search language, the search button
        // shows the flag for the saved language, scaled to fit. For a code outside the seven
        // listed, the scale type still changes but the image stays as it is. When the languages
        // match, the default icon is tinted grey and centred.
        String appLanguage = Tools.getCurrentLocale(this.mContext).getLanguage();
        ImageButton searchButton = this.root.findViewById(R.id.search_button);
        if(!appLanguage.equalsIgnoreCase(this.sharedPref.getLang())) {
            searchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            switch (this.sharedPref.getLang()) {
                case "ca":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_ca));
                    break;
                case "de":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_de));
                    break;
                case "es":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_es));
                    break;
                case "en":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_en));
                    break;
                case "fr":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_fr));
                    break;
                case "it":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_it));
                    break;
                case "pt":
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.lang_pt));
                    break;
            }
        }else{
            searchButton.setScaleType(ImageView.ScaleType.CENTER);
            ImageViewCompat.setImageTintList(searchButton, ColorStateList.valueOf(ContextCompat.getColor(this.mContext, R.color.grey_60)));
        }
        // Tapping the search button searches the typed text; unlike the keyboard paths, it does
        // not reset the input afterwards.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).doSearch(searchInput.getText().toString());
            }
        });

        this.recyclerViewSpell = this.root.findViewById(R.id.spell_list);
        // Spelling section: built only when answers exist and are non-empty; otherwise the else
        // branch hides it.
        if(this.apiResponse.search != null && this.apiResponse.search.answers != null && !this.apiResponse.search.answers.isEmpty()) {
            this.nbSections++;
            this.isPatternSearch = true;
            AutoResizeTextView spellTitle = this.root.findViewById(R.id.spell_title);
            String spellTitleStr;
            // The title string is chosen by count, singular for exactly one answer and plural
            // otherwise.
            if(this.apiResponse.search.answers.size() == 1) {
                spellTitleStr = this.root.getResources().getString(R.string.answer_for_in);
            }else{
                spellTitleStr = this.root.getResources().getString(R.string.answers_for_in);
            }
            // The query and its length are both passed to the format; for example, search "CAT"
            // gives the arguments "CAT" and 3.
            spellTitle.setText(String.format(spellTitleStr, this.search, this.search.length()));
            spellTitle.resizeText();
            // Tablets get a three-column grid, phones a single list. The synonym and best-match
            // sections use the same rule.
            if(Tools.isTablet(this.root.getContext())) {
                this.recyclerViewSpell.setLayoutManager(new GridLayoutManager(this.root.getContext(), 3));
            }else{
                this.recyclerViewSpell.setLayoutManager(new LinearLayoutManager(this.root.getContext()));
            }
            this.recyclerViewSpell.setHasFixedSize(false);
            this.recyclerViewSpell.setNestedScrollingEnabled(false);
            this.recyclerViewSpell.addItemDecoration(new DividerItemDecoration(this.root.getContext(), DividerItemDecoration.VERTICAL));

            // Each answer is wrapped as a Word of type "match" while its letter count is added to
            // letters. If answers have lengths 5, 5 and 6, letters gains 5 and 6 once each.
            List<Word> spellList = new ArrayList<>();
            for (int i=0; i<this.apiResponse.search.answers.size(); i++) {
                Word spellWord = new Word(this.apiResponse.search.answers.get(i), "match");
                spellList.add(spellWord);
                if(!this.letters.contains(spellWord.letters))
                    this.letters.add(spellWord.letters);
            }

            this.adapterSpell = new AdapterWordsList(this.root.getContext(), spellList);
            this.recyclerViewSpell.setAdapter(this.adapterSpell);

            // Tapping a word starts a definition search for it through wordClick.
            this.adapterSpell.setOnItemClickListener(new AdapterWordsList.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Word obj, int position) {
                    wordClick(obj);
                }
            });

            // Letter tags inside list rows feed the same letter filter as the filter bar.
            this.adapterSpell.setOnLettersClickListener(new AdapterWordsList.OnLettersClickListener() {
                @Override
                public void onLettersClick(View view) {
                    lettersFilter(view);
                }
            });
        }else{
            // With no answers the section is marked disabled, so showAll never brings it back, and
            // its filter button, list and container are all hidden.
            this.sectionSpellEnable = false;
            this.btnSectionSpell.setVisibility(View.GONE);
            this.recyclerViewSpell.setVisibility(View.GONE);
            this.sectionSpell.setVisibility(View.GONE);
        }

        this.recyclerViewSynonymous = this.root.findViewById(R.id.synonymous_list);
        // Synonyms follow the same pattern as spelling, with a title holding only the query and
        // words of type "synonymous".
        if(this.apiResponse.search != null && this.apiResponse.search.synonymous != null && !this.apiResponse.search.synonymous.isEmpty()) {
            this.nbSections++;
            AutoResizeTextView synonymousTitle = this.root.findViewById(R.id.synonymous_title);
            synonymousTitle.setText(String.format(this.root.getResources().getString(R.string.synonymous_for), this.search));
            synonymousTitle.resizeText();
            if(Tools.isTablet(this.root.getContext())) {
                this.recyclerViewSynonymous.setLayoutManager(new GridLayoutManager(this.root.getContext(), 3));
            }else{
                this.recyclerViewSynonymous.setLayoutManager(new LinearLayoutManager(this.root.getContext()));
            }
            this.recyclerViewSynonymous.setHasFixedSize(false);
            this.recyclerViewSynonymous.setNestedScrollingEnabled(false);
            this.recyclerViewSynonymous.addItemDecoration(new DividerItemDecoration(this.root.getContext(), DividerItemDecoration.VERTICAL));

            // Synonym letter counts join the same letters list, so the letter bar covers every
            // word list together.
            List<Word> synonymousList = new ArrayList<>();
            for (int i=0; i<this.apiResponse.search.synonymous.size(); i++) {
                Word synonymousWord = new Word(this.apiResponse.search.synonymous.get(i), "synonymous");
                synonymousList.add(synonymousWord);
                if(!this.letters.contains(synonymousWord.letters))
                    this.letters.add(synonymousWord.letters);
            }

            this.adapterSynonymous = new AdapterWordsList(this.root.getContext(), synonymousList);
            this.recyclerViewSynonymous.setAdapter(this.adapterSynonymous);

            this.adapterSynonymous.setOnItemClickListener(new AdapterWordsList.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Word obj, int position) {
                    wordClick(obj);
                }
            });

            this.adapterSynonymous.setOnLettersClickListener(new AdapterWordsList.OnLettersClickListener() {
                @Override
                public void onLettersClick(View view) {
                    lettersFilter(view);
                }
            });
        }else{
            this.sectionSynonymousEnable = false;
            this.btnSectionSyn.setVisibility(View.GONE);
            this.recyclerViewSynonymous.setVisibility(View.GONE);
            this.sectionSynonymous.setVisibility(View.GONE);
        }

        this.recyclerViewDefinitions = this.root.findViewById(R.id.definitions_list);
        // Definitions use their own adapter and add nothing to letters, and lettersFilter never
        // narrows this list.
        if(this.apiResponse.search != null && this.apiResponse.search.definitions != null && !this.apiResponse.search.definitions.isEmpty()) {
            this.nbSections++;
            // A two-column grid is used only on a tablet with more than one definition. The grid
            // gets a horizontal divider and then, like the single-column list, a vertical one, so
            // it ends up with two decorations.
            if(Tools.isTablet(this.root.getContext()) && this.apiResponse.search.definitions.size() > 1) {
                this.recyclerViewDefinitions.setLayoutManager(new GridLayoutManager(this.root.getContext(), 2));
                this.recyclerViewDefinitions.addItemDecoration(new DividerItemDecoration(this.root.getContext(), DividerItemDecoration.HORIZONTAL));
            }else{
                this.recyclerViewDefinitions.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            this.recyclerViewDefinitions.setHasFixedSize(false);
            this.recyclerViewDefinitions.setNestedScrollingEnabled(false);
            this.recyclerViewDefinitions.addItemDecoration(new DividerItemDecoration(this.root.getContext(), DividerItemDecoration.VERTICAL));

            this.adapterDefinitions = new AdapterDefinitionsList(getContext(), this.apiResponse.search.definitions);
            this.recyclerViewDefinitions.setAdapter(this.adapterDefinitions);

            // Taps on a definition's content are accepted but do nothing.
            this.adapterDefinitions.setOnContentClickListener(new AdapterDefinitionsList.OnContentClickListener() {
                @Override
                public void onContentClick(View view, ApiDefinition obj, int position) {
                }
            });

            // A tap on a definition's title is passed to lettersFilter, which reads the tapped
            // view's tag as the filter value.
            this.adapterDefinitions.setOnTitleClickListener(new AdapterDefinitionsList.OnTitleClickListener() {
                @Override
                public void onTitleClick(View view) {
                    lettersFilter(view);
                }
            });
        }else{
            // No definitions: disabled and hidden, like the other empty sections.
            this.sectionDefinitionsEnable = false;
            this.btnSectionDef.setVisibility(View.GONE);
            this.recyclerViewDefinitions.setVisibility(View.GONE);
            this.sectionDefinitions.setVisibility(View.GONE);
        }

        this.recyclerViewBestMatch = this.root.findViewById(R.id.best_match_list);
        // Best match needs both a search part and a non-empty word list; each of the two else
        // branches hides the section the same way.
        if(this.apiResponse.search != null) {
            if(this.apiResponse.search.words != null && !this.apiResponse.search.words.isEmpty()) {
                this.nbSections++;
                AutoResizeTextView bestMatchTitle = this.root.findViewById(R.id.best_match_title);
                // Exactly one word can change the title. If that word is the day's answer, the
                // title switches to the answer-of-the-day string, shows the icons on both sides,
                // and turns green. Otherwise, and for two or more words, the best-match title is
                // used.
                if(this.apiResponse.search.words != null && this.apiResponse.search.words.size() == 1) {
                    ApiWord singleWord = this.apiResponse.search.words.get(0);
                    String bestMatchTitleStr = this.root.getResources().getString(R.string.best_match_for);
                    if(singleWord.isDayAnswer) {
                        bestMatchTitleStr = this.root.getResources().getString(R.string.answer_of_the_day);
                        ImageView answerIconStart = this.root.findViewById(R.id.answer_icon_start);
                        answerIconStart.setVisibility(View.VISIBLE);
                        ImageView answerIconEnd = this.root.findViewById(R.id.answer_icon_end);
                        answerIconEnd.setVisibility(View.VISIBLE);
                        bestMatchTitle.setTextColor(ContextCompat.getColor(this.mContext, R.color.green_light));
                    }
                    bestMatchTitle.setText(String.format(bestMatchTitleStr, this.search));
                }else{
                    bestMatchTitle.setText(String.format(this.root.getResources().getString(R.string.best_match_for), this.search));
                }
                bestMatchTitle.resizeText();
                if(Tools.isTablet(this.root.getContext())) {
                    this.recyclerViewBestMatch.setLayoutManager(new GridLayoutManager(this.root.getContext(), 3));
                }else{
                    this.recyclerViewBestMatch.setLayoutManager(new LinearLayoutManager(this.root.getContext()));
                }
                this.recyclerViewBestMatch.setHasFixedSize(false);
                this.recyclerViewBestMatch.setNestedScrollingEnabled(false);
                this.recyclerViewBestMatch.addItemDecoration(new DividerItemDecoration(this.root.getContext(), DividerItemDecoration.VERTICAL));

                // Best-match words are wrapped as type "match", like spelling answers, and add
                // their letter counts to the shared letters list.
                List<ApiWord> words = this.apiResponse.search.words;
                List<Word> list = new ArrayList<>();
                for (int i=0; i<words.size(); i++) {
                    Word w = new Word(words.get(i), "match");
                    list.add(w);
                    if(!this.letters.contains(w.letters))
                        this.letters.add(w.letters);
                }

                this.adapterBestMatch = new AdapterWordsList(this.root.getContext(), list);
                this.recyclerViewBestMatch.setAdapter(this.adapterBestMatch);

                this.adapterBestMatch.setOnItemClickListener(new AdapterWordsList.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, Word obj, int position) {
                        wordClick(obj);
                    }
                });

                this.adapterBestMatch.setOnLettersClickListener(new AdapterWordsList.OnLettersClickListener() {
                    @Override
                    public void onLettersClick(View view) {
                        lettersFilter(view);
                    }
                });
            }else{
                this.sectionBestMatchEnable = false;
                this.btnSectionMatch.setVisibility(View.GONE);
                this.recyclerViewBestMatch.setVisibility(View.GONE);
                this.sectionBestMatch.setVisibility(View.GONE);
            }
        }else{
            this.sectionBestMatchEnable = false;
            this.btnSectionMatch.setVisibility(View.GONE);
            this.recyclerViewBestMatch.setVisibility(View.GONE);
            this.sectionBestMatch.setVisibility(View.GONE);
        }

        // The letter bar matters only when the lists hold at least two different letter counts;
        // with one or none it is hidden, because every filter would show the same words.
        View lettersFiltersScroll = this.root.findViewById(R.id.letters_filters);
        this.lettersFilters = this.root.findViewById(R.id.letters_filters_line);
        if(this.letters.size() > 1) {
            // Tagged buttons filter by letter count, the untagged one resets the filter
            for (int l = 0; l < this.lettersFilters.getChildCount(); l++) {
                // Only ImageButtons without a click listener are bound, so buttons wired earlier
                // keep their behaviour. A tagged button whose count appears in no list is hidden;
                // one whose count appears filters by it.
                if ((this.lettersFilters.getChildAt(l) instanceof ImageButton) && !this.lettersFilters.getChildAt(l).hasOnClickListeners() && this.lettersFilters.getChildAt(l).getTag() != null) {
                    // The tag must be numeric text, or Integer.valueOf throws
                    // NumberFormatException. For example, with letters [5, 6], tags "5" and "6"
                    // stay visible and tag "7" is hidden.
                    Integer tag = Integer.valueOf(this.lettersFilters.getChildAt(l).getTag().toString());
                    if (!this.letters.contains(tag)) {
                        this.lettersFilters.getChildAt(l).setVisibility(View.GONE);
                    } else {
                        this.lettersFilters.getChildAt(l).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lettersFilter(v);
                            }
                        });
                    }
                }else if((this.lettersFilters.getChildAt(l) instanceof ImageButton) && !this.lettersFilters.getChildAt(l).hasOnClickListeners() && this.lettersFilters.getChildAt(l).getTag() == null) {
                    // The untagged ImageButton clears every letter filter.
                    this.lettersFilters.getChildAt(l).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lettersFilterReset();
                        }
                    });
                }
            }
        }else{
            lettersFiltersScroll.setVisibility(View.GONE);
        }

        // Each MaterialButton in the section bar sends its tag to sectionsFilter. Buttons for
        // empty sections were already hidden, so only sections with data can be picked.
        if(this.nbSections > 1) {
            for (int s=0; s<this.sectionsFilters.getChildCount(); s++) {
                if(this.sectionsFilters.getChildAt(s) instanceof MaterialButton)
                    this.sectionsFilters.getChildAt(s).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sectionsFilter(v);
                        }
                    });
            }
        }else{
            // With a single section, or none, the section bar is hidden.
            this.sectionsFiltersView.setVisibility(View.GONE);
        }

        // The green and red buttons are shown only when the response asks for them, and each
        // carries the query as its tag.
        if(this.apiResponse.search != null && this.apiResponse.search.green_button) {
            this.greenButton.setTag(this.search);
        }else{
            this.greenButton.setVisibility(View.GONE);
        }

        if(this.apiResponse.search != null && this.apiResponse.search.red_button) {
            this.redButton.setTag(this.search);
        }else{
            this.redButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows exactly one section, chosen by the tag of the tapped button, and records the choice in
     * the Visible flags so lettersFilter does not show the others again. The "all" tag, or any tag
     * not listed, falls through to showAll.
     */
    private void sectionsFilter(View view) {
        String filter = view.getTag().toString();
        switch (filter) {
            case "spell":
                this.sectionSpell.setVisibility(View.VISIBLE);
                this.sectionSpellVisible = true;
                this.sectionSynonymous.setVisibility(View.GONE);
                this.sectionSynonymousVisible = false;
                this.sectionDefinitions.setVisibility(View.GONE);
                this.sectionDefinitionsVisible = false;
                this.sectionBestMatch.setVisibility(View.GONE);
                this.sectionBestMatchVisible = false;
                break;
            case "synonymous":
                this.sectionSpell.setVisibility(View.GONE);
                this.sectionSpellVisible = false;
                this.sectionSynonymous.setVisibility(View.VISIBLE);
                this.sectionSynonymousVisible = true;
                this.sectionDefinitions.setVisibility(View.GONE);
                this.sectionDefinitionsVisible = false;
                this.sectionBestMatch.setVisibility(View.GONE);
                this.sectionBestMatchVisible = false;
                break;
            case "definitions":
                this.sectionSpell.setVisibility(View.GONE);
                this.sectionSpellVisible = false;
                this.sectionSynonymous.setVisibility(View.GONE);
                this.sectionSynonymousVisible = false;
                this.sectionDefinitions.setVisibility(View.VISIBLE);
                this.sectionDefinitionsVisible = true;
                this.sectionBestMatch.setVisibility(View.GONE);
                this.sectionBestMatchVisible = false;
                break;
            case "best":
                this.sectionSpell.setVisibility(View.GONE);
                this.sectionSpellVisible = false;
                this.sectionSynonymous.setVisibility(View.GONE);
                this.sectionSynonymousVisible = false;
                this.sectionDefinitions.setVisibility(View.GONE);
                this.sectionDefinitionsVisible = false;
                this.sectionBestMatch.setVisibility(View.VISIBLE);
                this.sectionBestMatchVisible = true;
                break;
            case "all":
            default:
                showAll();
                break;
        }
    }

    /**
     * Shows every section that had data and marks it visible. A disabled section is only marked
     * not visible, so it stays hidden.
     */
    private void showAll() {
        if(this.sectionSpellEnable) {
            this.sectionSpell.setVisibility(View.VISIBLE);
            this.sectionSpellVisible = true;
        }else{
            this.sectionSpellVisible = false;
        }
        if(this.sectionSynonymousEnable) {
            this.sectionSynonymous.setVisibility(View.VISIBLE);
            this.sectionSynonymousVisible = true;
        }else{
            this.sectionSynonymousVisible = false;
        }
        if(this.sectionDefinitionsEnable) {
            this.sectionDefinitions.setVisibility(View.VISIBLE);
            this.sectionDefinitionsVisible = true;
        }else{
            this.sectionDefinitionsVisible = false;
        }
        if(this.sectionBestMatchEnable) {
            this.sectionBestMatch.setVisibility(View.VISIBLE);
            this.sectionBestMatchVisible = true;
        }else{
            this.sectionBestMatchVisible = false;
        }
    }

    /**
     * Sends the tapped view's tag to each word-list adapter that exists. Android's Filter runs
     * asynchronously, so each section's visibility is decided in the listener, once the count is
     * known. A section the section filter has hidden is left alone; a shown one is hidden if no
     * words remain and shown again if some do.
     */
    private void lettersFilter(View view) {
        String filter = view.getTag().toString();
        // adapterSpell is null when the spelling section had no data; the same null check guards
        // the other two adapters.
        if (this.adapterSpell != null) {
            this.adapterSpell.getFilter().filter(filter, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int i) {
                    int count = adapterSpell.getItemCount();
                    // For example, if the spelling section is showing and filtering by 6 leaves 0
                    // items, it is hidden. If best match was hidden by the section filter, it
                    // stays hidden whatever its count.
                    if(sectionSpellVisible) {
                        if (count > 0) {
                            SearchFragment.this.sectionSpell.setVisibility(View.VISIBLE);
                        } else {
                            SearchFragment.this.sectionSpell.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        // Synonyms are filtered with the same tag and the same visibility rule.
        if (this.adapterSynonymous != null) {
            this.adapterSynonymous.getFilter().filter(filter, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int i) {
                    int count = adapterSynonymous.getItemCount();
                    if(sectionSynonymousVisible) {
                        if (count > 0) {
                            SearchFragment.this.sectionSynonymous.setVisibility(View.VISIBLE);
                        } else {
                            SearchFragment.this.sectionSynonymous.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        // Best-match words are filtered the same way; definitions never pass through this method.
        if (this.adapterBestMatch != null) {
            this.adapterBestMatch.getFilter().filter(filter, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int i) {
                    int count = adapterBestMatch.getItemCount();
                    if(sectionBestMatchVisible) {
                        if (count > 0) {
                            SearchFragment.this.sectionBestMatch.setVisibility(View.VISIBLE);
                        } else {
                            SearchFragment.this.sectionBestMatch.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Filters every word list with an empty string, then calls showAll. This also undoes any
     * single-section choice, because showAll sets every enabled section back to visible.
     */
    private void lettersFilterReset() {
        if (this.adapterSpell != null) {
            // These reset calls pass no listener, so no section is shown or hidden on completion;
            // showAll below handles visibility.
            this.adapterSpell.getFilter().filter("");
        }
        if (this.adapterSynonymous != null) {
            this.adapterSynonymous.getFilter().filter("");
        }
        if (this.adapterBestMatch != null) {
            this.adapterBestMatch.getFilter().filter("");
        }
        showAll();
    }

    /**
     * Starts a new search for the tapped word in "definition" mode, then puts the current query
     * back into the input.
     */
    private void wordClick(Word w) {
        ((MainActivity) getActivity()).doSearch(w.word, "definition");
        this.searchInput.setText(search);
    }

    /**
     * Left empty, so calling it through the OnBackPressed interface has no effect in this
     * fragment.
     */
    @Override
    public void onBackPressed() {
    }
}
