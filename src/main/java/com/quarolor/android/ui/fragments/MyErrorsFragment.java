/*
 * Shows the signed-in user's list of errors fetched from the server, and turns a tap on an entry
 * into a definition search in MainActivity. onAttach stores the context and SharedPref.
 * onActivityCreated uses them to start an ApiHelper request for "user_errors" and show the
 * progress HUD, or to open the offline screen when there is no connection. The reply arrives in
 * fetchHandler, which closes the HUD and then either builds the list through setErrors or shows a
 * message and goes back. root must already be inflated by onCreateView, because onActivityCreated
 * and setErrors look up views in it.
 */
package com.quarolor.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quarolor.android.MainActivity;
import com.quarolor.android.R;
import com.quarolor.android.adapter.AdapterErrorsList;
import com.quarolor.android.helper.ApiHelper;
import com.quarolor.android.model.ApiResponse;
import com.quarolor.android.model.UserError;
import com.quarolor.android.utils.SharedPref;
import com.quarolor.android.utils.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MyErrorsFragment extends Fragment {

    private static String TAG = "MyAccountFragment";
    private View root;
    private Context mContext;
    private MainActivity mainActivity;
    private SharedPref sharedPref;
    RecyclerView recyclerView;
    AdapterErrorsList adapterErrorsList;

    public String search = "";


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the Tools calls and for the ApiHelper below; onDetach clears it, so any use
        // after detach sees null.
        mContext = context;
        // This instance is what the ApiHelper receives, so it is created here, before
        // onActivityCreated runs.
        sharedPref = new SharedPref(mContext);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_my_errors, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stored in a field because fetchHandler and the click listeners reach the progress HUD
        // and doSearch through it after this method has returned.
        mainActivity = (MainActivity) getActivity();
        TextView toolbarTitle = root.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.my_errors_title);

        ImageButton btnBack = root.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Fetch errors if online
        if (Tools.isOnline(mContext)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("parseData", "true");
            // fetchHandler is passed in so the result comes back as a Message; "parseData" =
            // "true" goes along as a request parameter.
            ApiHelper apiHelper = new ApiHelper(sharedPref, mContext, fetchHandler, "user_errors", params);
            apiHelper.start();
            // Shown after start() returns; the handler dismisses it on every reply, including one
            // that arrives after the fragment has left the screen.
            mainActivity.progressHUD.show();
        } else
            mainActivity.goToOfflineActivity();
    }

    /**
     * Built during field initialisation with the no-argument Handler constructor, so it binds to
     * the looper of the thread that creates the fragment, and handleMessage runs on that thread.
     */
    private final Handler fetchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs before the isAdded check so the HUD opened in onActivityCreated never stays on
            // screen, even when the rest of the reply is dropped.
            mainActivity.progressHUD.dismiss();
            // A reply for a screen the user has left is dropped.
            if (!isAdded()) return;
            // Only what == 2 is read as carrying an ApiResponse in obj; every other value goes to
            // Tools.handleApiMessages and then back.
            if (msg.what == 2) {
                ApiResponse response = (ApiResponse) msg.obj;
                // A non-200 status, a null list and an empty list all take the same path: a "no
                // errors found" toast, then leaving the screen.
                if(response.status==200 && response.errors != null && response.errors.size() != 0) {
                    setErrors(response.errors);
                } else {
                    Tools.showToast(mContext, getString(R.string.no_errors_found), "error");
                    mainActivity.onBackPressed();
                }
            } else {
                Tools.handleApiMessages(mContext, msg);
                mainActivity.onBackPressed();
            }
        }
    };

    private void setErrors(List<UserError> errorItems) {
        // Set up the RecyclerView
        recyclerView = root.findViewById(R.id.errors_list);
        // Phones keep this single-column layout; on tablets it is replaced just below.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // If it's a tablet, set it as a Grid
        if(Tools.isTablet(root.getContext())) {
            // Two columns on tablets, so a horizontal divider is added here in addition to the
            // vertical one added for all devices below.
            recyclerView.setLayoutManager(new GridLayoutManager(root.getContext(),2));
            recyclerView.addItemDecoration(new DividerItemDecoration(Objects.requireNonNull(getContext()), LinearLayout.HORIZONTAL));
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(Objects.requireNonNull(getContext()), LinearLayout.VERTICAL));

        // Set up adapterErrorsList to RecyclerView
        adapterErrorsList = new AdapterErrorsList(getContext(), errorItems);
        recyclerView.setAdapter(adapterErrorsList);

        // Word clicked!
        adapterErrorsList.setOnItemClickListener(new AdapterErrorsList.OnItemClickListener() {
            @Override
            public void onItemClick(View view, UserError error, int pos) {
                // The entry's definition text is searched in "definition" mode.
                mainActivity.doSearch(error.definition,"definition");
            }
        });

        // Title clicked!
        adapterErrorsList.setOnTitleClickListener(new AdapterErrorsList.OnTitleClickListener() {
            @Override
            public void onTitleClick(View view) {
                // The cast requires the clicked title view's tag to be a String; any other tag
                // type throws ClassCastException here.
                String word = (String) view.getTag();
                mainActivity.doSearch(word, "definition");
            }
        });
    }
}
