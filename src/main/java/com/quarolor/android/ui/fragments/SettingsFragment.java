/*
 * Settings screen with three rows: search language, text size, and a switch for the back button.
 * Each row's label starts from the values stored in the application's SharedPref
 * (myApp.sharedPref). Tapping a row opens a single-choice dialog or toggles the switch, and a new
 * choice is written to storage as soon as it is picked. The text-size labels, SIZES, and their
 * factors, SIZES_VALUES, are parallel arrays, and text_size_selected indexes both of them. myApp
 * is set in onAttach and used from onActivityCreated on, so that order is required.
 */
package com.quarolor.android.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quarolor.android.R;
import com.quarolor.android.ThisApplication;
import com.quarolor.android.utils.SharedPref;
import com.quarolor.android.utils.Tools;

public class SettingsFragment extends Fragment {

    private View root;
    private Context mContext;
    private SharedPref sharedPref;

    private View searchLanguageView;
    private View backButtonView;
    private View textSizeView;

    private TextView searchLanguageLabel;
    private TextView textSizeLabel;
    private SwitchCompat backButtonSwitch;

    /**
     * Index i in SIZES is the label for factor SIZES_VALUES[i]; each label is drawn at that factor
     * so the dialog previews its size.
     */
    SpannableStringBuilder[] SIZES;
    SpannableStringBuilder medium;
    SpannableStringBuilder large;
    SpannableStringBuilder xl;

    float[] SIZES_VALUES;



    private ThisApplication myApp;

    /**
     * Index 1 (factor 1.2) stays selected when the saved size matches none of SIZES_VALUES.
     */
    private int text_size_selected = 1;
    /**
     * Position in the search-language names and codes lists. It stays 0 when the stored code is
     * not in the list.
     */
    private int language_selected = 0;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        sharedPref = new SharedPref(mContext);
        FragmentActivity activity = getActivity();
        // Read while attaching, because every stored setting on this screen is reached through the
        // application object.
        myApp = ((ThisApplication) activity.getApplication());

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_settings, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        medium = new SpannableStringBuilder(getResources().getString(R.string.text_medium));
        large = new SpannableStringBuilder(getResources().getString(R.string.text_large));
        xl = new SpannableStringBuilder(getResources().getString(R.string.text_xl));
        // Built here rather than in field initialisers because getResources needs the fragment to
        // be attached.
        SIZES = new SpannableStringBuilder[]{medium, large, xl};

        SIZES_VALUES = new float[]{ 1.0f, 1.2f, 1.4f };

        TextView toolbarTitle = root.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.menu_settings);

        ImageButton btnBack = root.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Span factors match SIZES_VALUES, so each entry in the size dialog renders at the size it
        // will apply.
        medium.setSpan(new RelativeSizeSpan(1.0f), 0, medium.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        large.setSpan(new RelativeSizeSpan(1.2f), 0, large.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        xl.setSpan(new RelativeSizeSpan(1.4f), 0, xl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        searchLanguageView = root.findViewById(R.id.search_language_ll);
        searchLanguageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchLanguageDialog();
            }
        });

        textSizeView = root.findViewById(R.id.text_size_ll);
        textSizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTextSizeDialog();
            }
        });

        backButtonView = root.findViewById(R.id.back_button_ll);
        backButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle() fires the switch's change listener, so a tap anywhere on the row is
                // saved the same way as a tap on the switch.
                backButtonSwitch.toggle();
            }
        });

        searchLanguageLabel = root.findViewById(R.id.search_language);
        String lang = myApp.sharedPref.getLang();
        // The label and the preselected dialog item change only when the stored code is known;
        // listIndex supplies that code's position in the dialog list.
        if (myApp.searchLanguages.list.containsKey(lang)) {
            searchLanguageLabel.setText(myApp.searchLanguages.list.get(lang));
            language_selected = myApp.searchLanguages.listIndex.get(lang);
        }

        textSizeLabel = root.findViewById(R.id.text_size);
        float rawSize = myApp.sharedPref.getTextSize();
        // Compared exactly as floats. Sizes saved by this screen are copied from SIZES_VALUES, so
        // they match: a stored 1.4f selects index 2. A value matching none of them leaves the
        // default index 1.
        for (int i = 0; i < SIZES_VALUES.length; i++) {
            if (SIZES_VALUES[i] == rawSize) {
                text_size_selected = i;
                break;
            }
        }
        textSizeLabel.setText(SIZES[text_size_selected]);

        backButtonSwitch = root.findViewById(R.id.back_button_switch);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // writes nothing back.
        backButtonSwitch.setChecked(myApp.sharedPref.backButton());
        backButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setBackButton(b);
            }
        });

    }

    private void setBackButton(boolean b) {
        myApp.sharedPref.setBackButton(b);
    }

    private void showSearchLanguageDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
        builder.setTitle(R.string.search_language);
        // Picking an item saves the code, updates the label and closes the dialog at once; the OK
        // button does not need to be pressed.
        builder.setSingleChoiceItems(myApp.searchLanguages.namesList, language_selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                searchLanguageLabel.setText(myApp.searchLanguages.namesList[i]);
                myApp.sharedPref.setLang(myApp.searchLanguages.codesList[i]);
                language_selected = i;
                dialogInterface.dismiss();
            }
        });

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (i > -1) {
                    searchLanguageLabel.setText(myApp.searchLanguages.namesList[i]);
                    myApp.sharedPref.setLang(myApp.searchLanguages.codesList[i]);
                    language_selected = i;
                }
            }
        });
        // A null listener only closes the dialog; because picking an item already closes it,
        // Cancel is reached only when nothing was picked, and then nothing changes.
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.show();
    }

    private void showTextSizeDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
        builder.setTitle(R.string.text_size);

        builder.setSingleChoiceItems(SIZES, text_size_selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                textSizeLabel.setText(SIZES[i]);
                // Stores the factor, not the label; the index is remembered so the next dialog
                // opens with this size preselected.
                myApp.sharedPref.setTextSize(SIZES_VALUES[i]);
                text_size_selected = i;
                dialogInterface.dismiss();
                Tools.showToast(mContext, mContext.getString(R.string.changes_applied), "success");
            }
        });

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (i > -1) {
                    textSizeLabel.setText(SIZES[i]);
                    myApp.sharedPref.setTextSize(SIZES_VALUES[i]);
                    text_size_selected = i;
                    Tools.showToast(mContext, mContext.getString(R.string.changes_applied), "success");
                }
            }
        });
        // Cancel with no item picked leaves the stored size and the label as they were.
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.show();
    }
}
