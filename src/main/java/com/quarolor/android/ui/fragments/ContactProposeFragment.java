/*
 * Form for suggesting a new definition and answer pair, sent with the user's email to the
 * "suggest_answer" API call. onActivityCreated prefills the email from SharedPref, upper-cases
 * both text inputs and passes them through a SearchInputFilter, then validates the three fields
 * when Send is pressed. The reply arrives on contactHandler, which thanks the user and goes back
 * on success, or shows an error toast and keeps the form.
 */
package com.quarolor.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.quarolor.android.MainActivity;
import com.quarolor.android.R;
import com.quarolor.android.helper.ApiHelper;
import com.quarolor.android.model.ApiResponse;
import com.quarolor.android.utils.SearchInputFilter;
import com.quarolor.android.utils.SharedPref;
import com.quarolor.android.utils.Tools;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ContactProposeFragment extends Fragment {

    private static String TAG = "ContactProposeFragment";

    private View root;
    private Context mContext;
    private MainActivity mainActivity;

    private AppCompatEditText inputEmail, inputDefinition, inputAnswer;
    private MaterialButton btnSend;

    private SharedPref sharedPref;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        sharedPref = new SharedPref(mContext);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_contact_propose, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        TextView toolbarTitle = root.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.contact_new_def_title);
        ImageButton btnBack = root.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        inputEmail = root.findViewById(R.id.input_email);
        inputEmail.setText(sharedPref.getEmail());
        // TextView applies input filters in array order, each feeding the next, so typed text is
        // upper-cased before SearchInputFilter sees it. The definition filter is built with true
        // and the answer filter with false.
        InputFilter[] definitionInputFilters = new InputFilter[]{
                new InputFilter.AllCaps(),
                new SearchInputFilter(true)
        };
        inputDefinition = root.findViewById(R.id.input_definition);
        inputDefinition.setFilters(definitionInputFilters);
        InputFilter[] answerInputFilters = new InputFilter[]{
                new InputFilter.AllCaps(),
                new SearchInputFilter(false)
        };
        inputAnswer = root.findViewById(R.id.input_answer);
        inputAnswer.setFilters(answerInputFilters);
        btnSend = root.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // requireNonNull throws NullPointerException if a field returns no Editable,
                // instead of sending null.
                String emailValue = Objects.requireNonNull(inputEmail.getText()).toString();
                String definitionValue = Objects.requireNonNull(inputDefinition.getText()).toString();
                String answerValue = Objects.requireNonNull(inputAnswer.getText()).toString();
                // Checks run in field order and stop at the first failure, so only one toast
                // appears. The email needs at least 4 characters; the definition and answer only
                // need to be non-empty.
                if (emailValue.isEmpty() || emailValue.length() < 4) {
                    Tools.showToast(
                            mContext,
                            mContext.getString(R.string.enter_your_email),
                            "error"
                    );
                } else if (definitionValue.isEmpty()) {
                    Tools.showToast(
                            mContext,
                            mContext.getString(R.string.enter_your_definition),
                            "error"
                    );
                } else if (answerValue.isEmpty()) {
                    Tools.showToast(
                            mContext,
                            mContext.getString(R.string.enter_your_answer),
                            "error"
                    );
                } else {
                    // These are sent as filtered, already upper-cased text; the email is sent as
                    // typed.
                    Map<String, String> args = new HashMap<>();
                    args.put("email", emailValue);
                    args.put("answer", answerValue);
                    args.put("definition", definitionValue);
                    // Sent as the string "false" because all ApiHelper arguments are strings.
                    args.put("notifications", "false");  // Disable notifications
                    new ApiHelper(
                            sharedPref,
                            mContext,
                            contactHandler,
                            "suggest_answer",
                            args
                    ).start();
                    // The HUD stays up until contactHandler dismisses it, whether the reply
                    // succeeds or fails.
                    mainActivity.progressHUD.show();
                }
            }
        });

    }

    /**
     * A message with what 2 carries an ApiResponse. Status 200 toasts thanks and leaves the
     * screen; any other status toasts an error and keeps the inputs for another try. Other what
     * values are passed to Tools.handleApiMessages.
     */
    final Handler contactHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mainActivity.progressHUD.dismiss();
            // A reply for a screen the user has left is dropped.
            if (!isAdded()) return;
            switch (msg.what) {
                case 2:
                    ApiResponse apiResponse = (ApiResponse) msg.obj;
                    if (apiResponse.status == 200) {
                        Tools.showToast(mContext, mContext.getString(R.string.suggest_thank_you), "success");
                        getActivity().onBackPressed();
                    } else {
                        Tools.showToast(mContext, mContext.getString(R.string.suggest_error), "error");
                    }
                    break;
                default:
                    Tools.handleApiMessages(mContext, msg);
                    break;
            }
        }
    };

}
