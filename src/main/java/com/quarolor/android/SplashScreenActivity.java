/*
 * Decides where the app goes at launch. onCreate builds the text-size labels and sends the user to
 * the offline screen when there is no connection. Otherwise it fires a config request and, after
 * one second, does one of four things: shows the first-launch setup dialog, stores the device
 * language, signs in with saved credentials, or opens the main screen. Auto sign-in runs through
 * ApiHelper and reports back via autoLoginHandler, which updates the stored login state before
 * moving on. The language and text-size pickers write each choice straight to shared preferences.
 */
package com.quarolor.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quarolor.android.helper.ApiHelper;
import com.quarolor.android.model.ApiResponse;
import com.quarolor.android.utils.Tools;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Map;

public class SplashScreenActivity extends AppCompatActivity {

    private static String TAG = "SplashScreenActivity";

    public ThisApplication myApp;
    private Context mContext;
    public KProgressHUD progressHUD;
    /**
     * SIZES and SIZES_VALUES are parallel arrays: index 0 is medium/1.0, 1 is large/1.2, 2 is
     * xl/1.4. Each label's span factor previews the value that it stores.
     */
    SpannableStringBuilder[] SIZES;
    float[] SIZES_VALUES;
    TextView searchLanguageLabel;
    TextView textSizeLabel;
    /**
     * Index into the search language arrays that is checked when the picker opens; stays 0 unless
     * the device language has an entry in listIndex.
     */
    private Integer language_selected = 0;
    /**
     * Index into SIZES for the current size; set afresh by whichever size mapping ran last.
     */
    private Integer text_size_selected;
    /**
     * Becomes true in onCreate only when auto login is enabled and both the stored email and the
     * stored password are non-empty.
     */
    private boolean autoSignIn = false;
    private String default_lang;
    /**
     * Stays false until Start is pressed; the setup dialog's dismiss listener reads it to decide
     * whether to reopen the dialog.
     */
    private boolean preferencesSaved = false;

    /**
     * Receives the config request's reply; handleMessage is empty, so the reply is discarded and
     * the splash flow never waits for it.
     */
    final Handler configHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Built with the constructing thread's looper, so sign_in replies are handled on that thread
     * rather than on the request's own thread.
     */
    final Handler autoLoginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // hide loader
            progressHUD.dismiss();

            // A what of 2 carries an ApiResponse in obj, and only status 200 keeps the user logged
            // in. Every other outcome clears the stored password and both login flags, and every
            // path ends on the main screen.
            if (msg.what == 2) {
                ApiResponse response = (ApiResponse) msg.obj;
                if (response.status == 200) {
                    myApp.sharedPref.setUserLogged(true);
                    myApp.sharedPref.setAutoLogin(true);
                    // and show a toast message for a logged user
                    String toastMsg = (response.msg != null && !response.msg.isEmpty()) ?
                            response.msg : getString(R.string.welcome_back);
                    Tools.showToast(mContext, toastMsg, "success");
                }  else {
                    // reset stored password
                    myApp.sharedPref.setPassword("");
                    myApp.sharedPref.setUserLogged(false);
                    myApp.sharedPref.setAutoLogin(false);
                }
            } else {
                // an error occurred during login
                // eg. connection error, unauthorized etc. and so on
                // reset stored password
                myApp.sharedPref.setPassword("");
                myApp.sharedPref.setUserLogged(false);
                myApp.sharedPref.setAutoLogin(false);
            }
            // go to main screen
            goToMainActivity();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before anything reads sharedPref; the cast assumes the app's Application
        // object is a ThisApplication.
        myApp = ((ThisApplication) getApplication());
        mContext = this;

        // progressHUD object used for auto login
        progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.please_wait))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        // prevent landscape mode for smartphones
        if (!Tools.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // get phone's default locale
        default_lang = Tools.getCurrentLocale(mContext).getLanguage();

        // text sizes
        SpannableStringBuilder size_medium = new SpannableStringBuilder(getResources().getString(R.string.text_medium));
        SpannableStringBuilder size_large = new SpannableStringBuilder(getResources().getString(R.string.text_large));
        SpannableStringBuilder size_xl = new SpannableStringBuilder(getResources().getString(R.string.text_xl));
        size_medium.setSpan(new RelativeSizeSpan(1f), 0, size_medium.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        size_large.setSpan(new RelativeSizeSpan(1.2f), 0, size_large.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        size_xl.setSpan(new RelativeSizeSpan(1.4f), 0, size_xl.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SIZES = new SpannableStringBuilder[]{size_medium, size_large, size_xl};
        SIZES_VALUES = new float[]{1.0f, 1.2f, 1.4f};

        // stop splash screen and go to offline screen if offline
        if (!Tools.isOnline(mContext)) {
            // The return below skips the config request and the delayed routing; the extra lets
            // the offline screen send the user back here.
            goToOfflineActivity();
            return;
        }

        // sync config settings from remote server
        Map<String, String> map = new HashMap<>();
        // Sends manual=true with the config request.
        map.put("manual", "true");
        new ApiHelper(myApp.sharedPref, this, configHandler, "config", map).start();

        // check auto login
        if (myApp.sharedPref.autoLogin()
                && !myApp.sharedPref.getEmail().isEmpty()
                && !myApp.sharedPref.getPassword().isEmpty()) {
            autoSignIn = true;
        }

        // call actions
        new Handler().postDelayed(new Runnable() {
            // Routes in priority order. A first launch whose device language is not in the search
            // list shows the setup dialog. A first launch with a listed language stores that
            // language and skips setup. A saved login signs in, and anything else opens the main
            // screen.
            @Override
            public void run() {
                // show the first launch setup screen
                if (myApp.sharedPref.isFirstLaunch() && !myApp.searchLanguages.list.containsKey(default_lang)) {
                    // avoid opening ads
                    myApp.freshStart = false;
                    showFirstLaunchScreen();
                }
                // auto set current system language and go to main screen
                else if (myApp.sharedPref.isFirstLaunch()) {
                    // The first-launch flags are flipped here as well, so the setup check fails on
                    // every later launch.
                    myApp.sharedPref.setLang(default_lang);
                    myApp.sharedPref.setFirstLaunch(false);
                    myApp.sharedPref.setWasFirstLaunch(true);
                    goToMainActivity();
                }
                // auto login or go to main screen
                else if (autoSignIn) {
                    // auto login
                    autoLogin();
                } else {
                    // go to main screen
                    goToMainActivity();
                }
            }
        }, 1000);
    }

    /**
     * Decrypts the stored password and posts email, password and auto=true as a sign_in request;
     * autoLoginHandler receives the result and dismisses the loader shown here. If decryption or
     * request setup throws, stored credentials are cleared and the main screen opens without
     * signing in.
     */
    private void autoLogin() {
        try {
            String decrypted_password = Tools.decryptMsg(myApp.sharedPref.getPassword());
            Map<String, String> postData = new HashMap<>();
            postData.put("email", myApp.sharedPref.getEmail());
            postData.put("password", decrypted_password);
            postData.put("auto", "true");
            new ApiHelper(myApp.sharedPref, mContext, autoLoginHandler, "sign_in", postData).start();

            // show loader
            progressHUD.show();

        } catch (Exception e) {
            // reset stored password
            myApp.sharedPref.setPassword("");
            myApp.sharedPref.setUserLogged(false);
            myApp.sharedPref.setAutoLogin(false);
            goToMainActivity();
        }
    }

    /**
     * Builds the setup dialog from dialog_first_launch and fills its language and text-size labels
     * from the saved values. The user cannot leave it without pressing Start: any other dismissal
     * reopens a fresh copy, because preferencesSaved is still false.
     */
    private void showFirstLaunchScreen() {
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.dialog_first_launch, null, false);

        searchLanguageLabel = view.findViewById(R.id.search_language);
        textSizeLabel = view.findViewById(R.id.text_size);

        // check locale is supported by search api
        // show a label for the application's text language and
        // set default language for search api
        if (myApp.searchLanguages.list.containsKey(default_lang)) {
            // show a label for the application's text language
            searchLanguageLabel.setText(myApp.searchLanguages.list.get(default_lang));
            myApp.sharedPref.setLang(default_lang);
            // and preselect it in the search language dialog
            if (myApp.searchLanguages.listIndex.containsKey(default_lang)) {
                language_selected = myApp.searchLanguages.listIndex.get(default_lang);
            }
        }

        // check text size
        float text_size = myApp.sharedPref.getTextSize();
        // Maps the stored size to a label index: 1.4 gives 2 and 1.0 gives 0, while anything else,
        // e.g. 1.2, gives 1 (large).
        if (text_size == 1.4f) {
            text_size_selected = 2;
        } else if (text_size == 1.0f) {
            text_size_selected = 0;
        } else {
            text_size_selected = 1;
        }
        // and show a label for the application's text size
        if (text_size_selected < SIZES.length) {
            textSizeLabel.setText(SIZES[text_size_selected]);
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!preferencesSaved) {
                    // whenever the first launch dialog is dismissed prior defaults
                    // are saved, then the same dialog should be shown again asking
                    // the user to set defaults
                    showFirstLaunchScreen();
                }
            }
        });
        builder.setView(view)
                .setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        myApp.sharedPref.setFirstLaunch(false);
                        myApp.sharedPref.setWasFirstLaunch(true);
                        // Set before the dialog closes itself after this click, so the dismiss
                        // listener sees true and does not reopen it.
                        preferencesSaved = true;
                        goToMainActivity();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lists the search language names with language_selected checked. namesList and codesList are
     * parallel, so one index gives both the label shown and the code stored. Tapping an item saves
     * it at once and closes the list.
     */
    private void showSearchLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.search_language);
        builder.setSingleChoiceItems(myApp.searchLanguages.namesList, language_selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                language_selected = item;
                searchLanguageLabel.setText(myApp.searchLanguages.namesList[item]);
                myApp.sharedPref.setLang(myApp.searchLanguages.codesList[item]);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The range check keeps both array reads within namesList's bounds for the index
                // in which.
                if (which > -1 && which < myApp.searchLanguages.namesList.length) {
                    language_selected = which;
                    searchLanguageLabel.setText(myApp.searchLanguages.namesList[which]);
                    myApp.sharedPref.setLang(myApp.searchLanguages.codesList[which]);
                }
            }
        });
        // Cancel closes the list without writing anything.
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.show();
    }

    /**
     * Opens the size list with the stored size checked; a tapped size is shown on the label and
     * saved immediately, and the list closes.
     */
    private void showTextSizeDialog() {
        float text_size = myApp.sharedPref.getTextSize();
        // Maps the stored size to the preselected item: 1.2 gives 1, 1.0 gives 0, anything else
        // gives 2.
        if (text_size == 1.2f) {
            text_size_selected = 1;
        } else if (text_size == 1f) {
            text_size_selected = 0;
        } else {
            text_size_selected = 2;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.text_size);
        builder.setSingleChoiceItems(SIZES, text_size_selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                textSizeLabel.setText(SIZES[item]);
                // The label and the stored value share the same index, e.g. item 2 shows xl and
                // stores 1.4.
                myApp.sharedPref.setTextSize(SIZES_VALUES[item]);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Same bounds guard as the language picker, applied to SIZES and SIZES_VALUES.
                if (which > -1 && which < SIZES.length) {
                    textSizeLabel.setText(SIZES[which]);
                    myApp.sharedPref.setTextSize(SIZES_VALUES[which]);
                }
            }
        });
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.show();
    }

    /**
     * finish removes the splash screen, so going back from the main screen does not return here;
     * the extra tells the main screen where it came from.
     */
    void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fromSplashScreenActivity", true);
        startActivity(intent);
        finish();
    }

    void goToOfflineActivity() {
        Intent intent = new Intent(this, OfflineActivity.class);
        intent.putExtra("fromSplashScreenActivity", true);
        startActivity(intent);
        finish();
    }

    /**
     * Public View-taking wrappers, so the private pickers can be bound as view click handlers.
     */
    public void showSearchLanguageDialog(View view) {
        showSearchLanguageDialog();
    }

    public void showTextSizeDialog(View view) {
        showTextSizeDialog();
    }

}
