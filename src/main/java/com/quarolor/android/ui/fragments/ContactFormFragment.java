/*
 * Contact form that sends an email address and a message to the "contact" API call, with the
 * subject taken from MainActivity.contactRequestType. ContactFragment.openForm sets that type
 * before navigating here, and onActivityCreated reads it to choose the toolbar title.
 * onActivityCreated also prefills the email from SharedPref and validates both fields when Send is
 * pressed. The reply arrives on contactHandler, which thanks the user and goes back on success, or
 * shows an error toast and keeps the form.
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
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.quarolor.android.MainActivity;
import com.quarolor.android.R;
import com.quarolor.android.helper.ApiHelper;
import com.quarolor.android.model.ApiResponse;
import com.quarolor.android.utils.SharedPref;
import com.quarolor.android.utils.Tools;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ContactFormFragment extends Fragment {

    private static String TAG = "ContactFormFragment";

    private View root;
    private Context mContext;
    private MainActivity mainActivity;
    /**
     * Starts as an empty string and is replaced only by a non-empty contactRequestType from the
     * activity; it is sent unchanged as "subject".
     */
    public String requestType = "";

    private AppCompatEditText inputEmail, inputMessage;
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
        root = inflater.inflate(R.layout.fragment_contact_form, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView toolbarTitle = root.findViewById(R.id.toolbar_title);
        mainActivity = (MainActivity) getActivity();
        if ((mainActivity.contactRequestType != null) && !mainActivity.contactRequestType.isEmpty()) {
            requestType = mainActivity.contactRequestType;
        }
        // "bug", "info" and "other" each get their own title; any other value, including the empty
        // default, uses the generic contact title.
        switch (requestType) {
            case "bug":
                toolbarTitle.setText(R.string.contact_bug_title);
                break;
            case "info":
                toolbarTitle.setText(R.string.contact_ask_info_title);
                break;
            case "other":
                toolbarTitle.setText(R.string.contact_other_title);
                break;
            default:
                toolbarTitle.setText(R.string.menu_contact);
                break;
        }
        ImageButton btnBack = root.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        inputEmail = root.findViewById(R.id.input_email);
        // Prefilled from the stored email so that a known user does not retype it; the user can
        // still edit it.
        inputEmail.setText(sharedPref.getEmail());
        inputMessage = root.findViewById(R.id.input_message);
        btnSend = root.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // requireNonNull throws NullPointerException if the field returns no Editable,
                // instead of passing null on.
                String emailValue = Objects.requireNonNull(inputEmail.getText()).toString();
                String messageValue = Objects.requireNonNull(inputMessage.getText()).toString();
                // The email must be at least 4 characters long, so "a@b" (3 characters) is
                // rejected; the format is not checked. The isEmpty test is already covered by the
                // length test.
                if (emailValue.isEmpty() || emailValue.length() < 4) {
                    Tools.showToast(
                            mContext,
                            mContext.getString(R.string.enter_your_email),
                            "error"
                    );
                } else if (messageValue.isEmpty() || messageValue.length() < 10) {
                    Tools.showToast(
                            mContext,
                            mContext.getString(R.string.enter_your_message),
                            "error"
                    );
                } else {
                    Map<String, String> args = new HashMap<>();
                    args.put("subject", requestType);
                    args.put("email", emailValue);
                    args.put("message", messageValue);
                    new ApiHelper(
                            sharedPref,
                            root.getContext(),
                            contactHandler,
                            "contact",
                            args
                    ).start();
                    mainActivity.progressHUD.show();
                }
            }
        });

    }

    /**
     * A message with what 2 carries an ApiResponse. Status 200 toasts thanks and leaves the form;
     * any other status toasts an error and keeps the typed text so the user can retry. Other what
     * values go to Tools.handleApiMessages.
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
                        Tools.showToast(mContext, mContext.getString(R.string.contact_thank_you), "success");
                        getActivity().onBackPressed();
                    } else {
                        Tools.showToast(mContext, mContext.getString(R.string.contact_error), "error");
                    }
                    break;
                default:
                    Tools.handleApiMessages(mContext, msg);
                    break;
            }
        }
    };

}
