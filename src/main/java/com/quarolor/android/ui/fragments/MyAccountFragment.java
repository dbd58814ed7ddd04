/*
 * Shows the account screen: avatar and email from SharedPref, a no-ads button or subscription end
 * date, and links to the change-password dialog and the errors and answers screens. When online,
 * onActivityCreated starts an ApiHelper "user_info" request with origin=myaccount and shows the
 * progress HUD. infoHandler gets the reply as a Message, closes the HUD, fills in the good, wrong
 * and points counts, and shows or hides the errors and answers buttons. When offline, the activity
 * switches to its offline screen and no request is sent. A failed reply makes the activity reload
 * the home fragment.
 */
package com.quarolor.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.quarolor.android.MainActivity;
import com.quarolor.android.R;
import com.quarolor.android.helper.ApiHelper;
import com.quarolor.android.helper.GlideGravatarImageLoader;
import com.quarolor.android.model.ApiResponse;
import com.quarolor.android.utils.SharedPref;
import com.quarolor.android.utils.Tools;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MyAccountFragment extends Fragment {

    private Context mContext;
    public ApiResponse apiResponse;
    private View root;
    private MainActivity mainActivity;
    private SharedPref sharedPref;
    TextView emailView;
    ImageView avatarView;
    TextView passwordView;
    TextView goodView;
    TextView wrongView;
    TextView pointsView;
    Button showErrorsBtn;
    Button showAnswersBtn;
    public String search = "";

    private static String TAG = "MyAccountFragment";

    /**
     * Counts from the latest reply. A reply without a key keeps the previous value, which starts
     * at 0.
     */
    int pending = 0;
    int errors = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        sharedPref = new SharedPref(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_my_account, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainActivity) getActivity();

        TextView title = root.findViewById(R.id.toolbar_title);
        title.setText(R.string.menu_my_account);

        // Back button
        ImageButton btnBack = root.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back is left to the activity's own back handling.
                getActivity().onBackPressed();
            }
        });

        // Button NO ADS
        MaterialButton noAdsBtn = root.findViewById(R.id.btn_no_ads);
        // The same styled label as on the home screen: a coloured first letter, a white word, then
        // the localized no-ads text.
        String btn_string = "<span style=\"color:#b94a48;\"><b>F</b></span><span style=\"color:#ffffff;\"><b>" +
    		"Solver" +
    		"</b></span>" +
    		" " +
    		"<span style=\"color:#000000;\"><b>" + getResources().getString(R.string.btn_no_ads) + "</b></span>";
        noAdsBtn.setText(Html.fromHtml(btn_string));
        noAdsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // open the no-ads screen
                Navigation.findNavController(mainActivity, R.id.nav_host_fragment)
                        .navigate(R.id.action_nav_fg_account_to_nav_fg_no_ads);
            }
        });
        // if user is subscriber
        TextView subscriberUntil = root.findViewById(R.id.subscriber_until);
        if (sharedPref.isSubscriber()) {
            noAdsBtn.setVisibility(View.GONE);
            subscriberUntil.setText(String.format(root.getResources().getString(R.string.subscriber_until), Tools.getLongLocalisedDate(sharedPref.getSubscriberUntil(), mContext)));
        } else {
            subscriberUntil.setVisibility(View.GONE);
        }

        // Avatar
        avatarView = root.findViewById(R.id.avatar);
        // The avatar is loaded through GlideGravatarImageLoader from the stored email, the same
        // value shown in emailView.
        GlideGravatarImageLoader.load(avatarView, sharedPref.getEmail());

        // Email
        emailView = root.findViewById(R.id.email);
        emailView.setText(sharedPref.getEmail());

        // Modify password
        passwordView = root.findViewById(R.id.btn_change_password);
        passwordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.showChangePasswordDialog();
            }
        });

        // Good answers
        goodView = root.findViewById(R.id.good_answers);
        // Wrong answers
        wrongView = root.findViewById(R.id.wrong_answers);
        // Points
        pointsView = root.findViewById(R.id.nb_points);

        // Show my errors
        showErrorsBtn = root.findViewById(R.id.btn_show_my_errors);
        showErrorsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open the errors screen
                Navigation.findNavController(mainActivity, R.id.nav_host_fragment)
                        .navigate(R.id.action_nav_fg_account_to_nav_fg_my_errors);
            }
        });

        // Show answers
        showAnswersBtn = root.findViewById(R.id.btn_show_answers);
        showAnswersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open the answers screen
                Navigation.findNavController(mainActivity, R.id.nav_host_fragment)
                        .navigate(R.id.action_nav_fg_account_to_nav_fg_answers);
            }
        });

        // The online check runs first, so offline users get no request and no progress HUD.
        if (!Tools.isOnline(mContext)) {
            // launch offline Activity
            mainActivity.goToOfflineActivity();
        } else {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("origin", "myaccount");
            // Passing infoHandler makes ApiHelper deliver its result as a Message handled below.
            // The HUD is shown after start() and closed by the first message that arrives.
            ApiHelper apiHelper = new ApiHelper(sharedPref, mContext, infoHandler, "user_info", requestParams);
            apiHelper.start();
            mainActivity.progressHUD.show();
        }

    }

    /**
     * Created when the fragment is constructed, so it is bound to that thread's looper; the views
     * are only touched when messages arrive here.
     */
    final Handler infoHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            // The HUD is closed before the isAdded check, so it never stays up after the user has
            // left the screen.
            mainActivity.progressHUD.dismiss();
            // A reply for a screen the user has left is dropped.
            if (!isAdded()) return;

            // 2 is the user info response
            if (message.what == 2) {
                ApiResponse apiResponse = (ApiResponse) message.obj;
                if (apiResponse.status == 200) {

                    // Points are good answers minus wrong ones: 12 plus and 5 moins give 7.
                    Integer good = apiResponse.user.plus;
                    goodView.setText(good.toString());
                    Integer wrong = apiResponse.user.moins;
                    wrongView.setText(wrong.toString());
                    Integer points = good - wrong;
                    pointsView.setText(points.toString());


                    // Each count may arrive as a Double, an Integer or a String, and each form is
                    // turned into an int: 3.0 rounds to 3 and "4" parses to 4. Any other type
                    // leaves the field unchanged, and a non-numeric string throws
                    // NumberFormatException.
                    if(apiResponse.data != null && apiResponse.data.size() > 0){
                        if (apiResponse.data.containsKey("pending")) {
                            if(apiResponse.data.get("pending") instanceof Double){
                                pending = (int) Math.round((Double) apiResponse.data.get("pending"));
                            } else if(apiResponse.data.get("pending") instanceof Integer){
                                pending = (Integer) apiResponse.data.get("pending");
                            } else if (apiResponse.data.get("pending") instanceof String) {
                                pending = Integer.parseInt(Objects.requireNonNull((String) apiResponse.data.get("pending")));
                            }
                        }

                        if (apiResponse.data.containsKey("errors")) {
                            if(apiResponse.data.get("errors") instanceof Double){
                                errors = (int) Math.round((Double) apiResponse.data.get("errors"));
                            } else if(apiResponse.data.get("errors") instanceof Integer){
                                errors = (Integer) apiResponse.data.get("errors");
                            } else if (apiResponse.data.get("errors") instanceof String) {
                                errors = Integer.parseInt(Objects.requireNonNull((String) apiResponse.data.get("errors")));
                            }
                        }
                    }

                    // Visibility is set in both directions on every reply, so the buttons always
                    // follow the latest counts.
                    if (errors > 0) {
                        showErrorsBtn.setVisibility(View.VISIBLE);
                    } else showErrorsBtn.setVisibility(View.GONE);

                    if (pending > 0) {
                        showAnswersBtn.setVisibility(View.VISIBLE);
                    } else showAnswersBtn.setVisibility(View.GONE);

                } else {
                    // A non-200 status leaves the counts unset and sends the user back to the home
                    // fragment.
                    mainActivity.reloadHomeFragment(); // default execution when has error
                }
            } else {
                // Any message other than 2 is shown through Tools.handleApiMessages before the
                // same return to home.
                Tools.handleApiMessages(mContext, message);
                mainActivity.reloadHomeFragment(); // default execution when has error
            }
        }
    };
}
