/*
 * Contact menu screen with four entries and no network calls of its own. "Propose a new
 * definition" navigates straight to the propose screen. The info, bug and other entries store a
 * request type on MainActivity and then navigate to the contact form, which reads that type to
 * choose its title and the subject it sends.
 */
package com.quarolor.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.quarolor.android.MainActivity;
import com.quarolor.android.R;

public class ContactFragment extends Fragment {

    private static String TAG = "ContactFragment";

    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_contact, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView toolbarTitle = root.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.menu_contact);
        ImageButton btnBack = root.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        LinearLayout btnNewDef = root.findViewById(R.id.lyt_new_def);
        btnNewDef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewDef();
            }
        });
        LinearLayout btnAskInfo = root.findViewById(R.id.lyt_ask_info);
        btnAskInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openForm("info");
            }
        });
        LinearLayout btnBug = root.findViewById(R.id.lyt_bug);
        btnBug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openForm("bug");
            }
        });
        LinearLayout btnOther = root.findViewById(R.id.lyt_other);
        btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openForm("other");
            }
        });
    }

    /**
     * Uses the navigation action from the contact screen to the propose screen, so it only works
     * while this fragment's view is in the current navigation graph.
     */
    private void openNewDef() {
        Navigation.findNavController(root).navigate(
                R.id.action_nav_fg_contact_to_nav_fg_contact_propose
        );
    }

    /**
     * The type has to be stored before navigating, because ContactFormFragment reads
     * contactRequestType in its own onActivityCreated. The value stays on the activity until the
     * next openForm call replaces it.
     */
    private void openForm(String requestType) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.contactRequestType = requestType;
        Navigation.findNavController(root).navigate(
                R.id.action_nav_fg_contact_to_nav_fg_contact_form
        );
    }

}
