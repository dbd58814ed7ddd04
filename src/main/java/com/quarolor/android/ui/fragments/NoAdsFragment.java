/*
 * Shows the fragment_no_ads layout, titles its toolbar and sends its back button to the activity's
 * own back handling.
 */
package com.quarolor.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quarolor.android.R;

/**
 * Tells what the no-ads subscription gives. It sells nothing: the subscription comes with the
 * account (its abonne flag).
 */
public class NoAdsFragment extends Fragment {

    /**
     * Kept from onCreateView so that onActivityCreated, which runs after it, can find the toolbar
     * views.
     */
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_no_ads, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView toolbarTitle = root.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.no_ads_title);
        ImageButton btnBack = root.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen the same way the system back key would, so any back behaviour
                // the activity defines applies here too.
                getActivity().onBackPressed();
            }
        });
    }
}
