/*
 * Shows one pending answer, a definition with its proposed answer, and lets the user accept, pass
 * or reject it. onActivityCreated wires the views and, when the device is online, starts an
 * "answer_pending" request whose reply goes to fetchHandler. Each vote goes through sendChoice as
 * an "answer_vote" request, and its reply goes to responseHandler. Both handlers clear answerId,
 * definition and answer, then either fill them through showAnswer from the reply data or swap in
 * the empty-state layout through showNoAnswers. sendChoice depends on the answerId that showAnswer
 * last stored.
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

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.quarolor.android.MainActivity;
import com.quarolor.android.R;
import com.quarolor.android.helper.ApiHelper;
import com.quarolor.android.model.ApiResponse;
import com.quarolor.android.utils.AutoResizeTextView;
import com.quarolor.android.utils.SharedPref;
import com.quarolor.android.utils.Tools;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

public class AnswersFragment extends Fragment {

    private static String TAG = "AnswersFragment";

    private MaterialButton acceptButton, passButton, rejectButton;
    private TextView introText;
    private AutoResizeTextView definitionField;
    private AutoResizeTextView answerField;

    /**
     * Set only by showAnswer from reply data, and reset to null by both handlers before each reply
     * is parsed, so these fields always describe the answer currently on screen or nothing.
     */
    private String answer, definition;
    private Integer answerId;

    private View root;
    private Context mContext;
    private MainActivity mainActivity;
    private SharedPref sharedPref;
    /**
     * Kept from onCreateView so that showNoAnswers can inflate the empty-state layout later, from
     * inside a handler.
     */
    private LayoutInflater mInflater = null;
    private ViewGroup mRootView = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Held from attach until onDetach nulls it; toasts, ApiHelper and the handlers all use
        // this context.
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
        mInflater = inflater;
        mRootView = container;
        root = inflater.inflate(R.layout.fragment_answers, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity, because its progressHUD and
        // goToOfflineActivity are used below and in the handlers.
        mainActivity = (MainActivity) getActivity();
        TextView toolbarTitle = root.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.menu_answers);
        ImageButton btnBack = root.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        introText = root.findViewById(R.id.answers_intro);
        definitionField = root.findViewById(R.id.answer_definition);
        answerField = root.findViewById(R.id.answer_proposed);
        rejectButton = root.findViewById(R.id.btn_reject);
        // The three buttons map to choice codes sent as "choice": reject is 3, pass is 2 and
        // accept is 1.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChoice(3);
            }
        });
        passButton = root.findViewById(R.id.btn_pass);
        passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChoice(2);
            }
        });
        acceptButton = root.findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChoice(1);
            }
        });
        // When offline, no request is made and the activity moves to its offline screen, so the
        // fields stay empty.
        if (!Tools.isOnline(mContext)) {
            mainActivity.goToOfflineActivity();
        } else {
            Map<String, String> args = new HashMap<>();
            args.put("manual", "true");
            new ApiHelper(
                    sharedPref,
                    mContext,
                    fetchHandler,
                    "answer_pending",
                    args
            ).start();
            // The HUD is shown once the request starts and is dismissed first thing in
            // fetchHandler, whatever the reply.
            mainActivity.progressHUD.show();
        }
    }

    /**
     * An id is accepted as an Integer or as a numeric String, so "42" becomes 42; a non-numeric
     * string makes Integer.parseInt throw NumberFormatException. If the id, "definition" or
     * "reponse" is missing or has the wrong type, its field stays null, which leads to an error
     * toast and going back.
     */
    private void showAnswer(Map<String, Object> data) {
        if (data.containsKey("id")) {
            if (data.get("id") instanceof Integer) {
                answerId = (Integer) data.get("id");
            } else if (data.get("id") instanceof String) {
                answerId = Integer.parseInt((String) data.get("id"));
            }
        }
        if (data.containsKey("definition") && (data.get("definition") instanceof String)) {
            definition = (String) data.get("definition");
        }
        if (data.containsKey("reponse") && (data.get("reponse") instanceof String)) {
            answer = (String) data.get("reponse");
        }
        if ((answerId == null) || (definition == null) || (answer == null)) {
            Tools.showToast(mContext, getString(R.string.unexpected_error), "error");
            mainActivity.onBackPressed();
            return;
        }
        // resizeText is called after each setText so that the new text is fitted to the field.
        definitionField.setText(definition);
        definitionField.resizeText();
        answerField.setText(answer);
        answerField.resizeText();
    }

    /**
     * Without a loaded answer there is nothing to vote on, so the screen is left with an error
     * instead of sending a request.
     */
    private void sendChoice(Integer choice) {
        if (answerId == null) {
            Tools.showToast(mContext, getString(R.string.unexpected_error), "error");
            mainActivity.onBackPressed();
            return;
        }
        Map<String, String> args = new HashMap<>();
        args.put("id", answerId.toString());
        args.put("choice", choice.toString());
        new ApiHelper(
                sharedPref,
                mContext,
                responseHandler,
                "answer_vote",
                args
        ).start();
        mainActivity.progressHUD.show();
    }

    /**
     * Removes every child of the scroll view and puts the "no answers" layout in their place, so
     * the earlier answer text is no longer shown.
     */
    private void showNoAnswers() {
        NestedScrollView scrollView = root.findViewById(R.id.nested_scroll_view);
        scrollView.removeAllViews();
        // Replace the content with the "no answers" layout
        scrollView.addView(mInflater.inflate(R.layout.item_no_answers, scrollView, false));
    }

    /**
     * A message with what 2 carries an ApiResponse in obj. Status 200 with non-empty data
     * containing "id" shows that answer; status 200 without it shows the empty state; any other
     * status goes back. Any other what value is passed to Tools.handleApiMessages, and the screen
     * then goes back.
     */
    private final Handler fetchHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            mainActivity.progressHUD.dismiss();
            // A reply for a screen the user has left is dropped.
            if (!isAdded()) return;
            switch (msg.what) {
                case 2:
                    ApiResponse apiResponse = (ApiResponse) msg.obj;
                    if (apiResponse.status == 200) {
                        answerId = null;
                        definition = null;
                        answer = null;
                        if (
                            (apiResponse.data != null)
                            && (apiResponse.data.size() > 0)
                            && apiResponse.data.containsKey("id")
                        ) {
                            showAnswer(apiResponse.data);
                        } else {
                            showNoAnswers();
                        }
                    } else {
                        mainActivity.onBackPressed();
                    }
                    break;
                default:
                    Tools.handleApiMessages(mContext, msg);
                    mainActivity.onBackPressed();
                    break;
            }
        }
    };

    /**
     * The vote reply also carries the next answer to review. On status 200 the server's msg, or
     * the default thank-you text when msg is null or empty, is toasted and the next answer is
     * loaded. Any other status shows an alert and keeps the current answer, so the user can vote
     * again. Other what values are passed to Tools.handleApiMessages without leaving the screen.
     */
    private final Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mainActivity.progressHUD.dismiss();
            // A reply for a screen the user has left is dropped.
            if (!isAdded()) return;
            switch (msg.what) {
                case 2:
                    ApiResponse apiResponse = (ApiResponse) msg.obj;
                    if (apiResponse.status == 200) {
                        String message;
                        if ((apiResponse.msg != null) && !apiResponse.msg.isEmpty()) {
                            message = apiResponse.msg;
                        } else message = AnswersFragment.this.getString(R.string.thank_you_answer);
                        Tools.showToast(mContext, message, "success");
                        // Cleared as in fetchHandler, so a next answer that lacks a field is
                        // rejected instead of showing the previous answer's text.
                        answerId = null;
                        definition = null;
                        answer = null;
                        if ((apiResponse.data != null) && (apiResponse.data.size() > 0) && apiResponse.data.containsKey("id")) {
                            showAnswer(apiResponse.data);
                        } else {
                            showNoAnswers();
                        }
                    } else {
                        Tools.showAlert(
                                mContext,
                                AnswersFragment.this.getString(R.string.error_occurred),
                                apiResponse.msg,
                                "error"
                        );
                    }
                    break;
                default:
                    Tools.handleApiMessages(mContext, msg);
                    break;
            }
        }
    };

}
