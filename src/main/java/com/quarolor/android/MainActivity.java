/*
 * Runs the app's main screen. It wires the left navigation drawer, a right-hand search history
 * drawer, a banner ad, an interstitial ad, and every account and search dialog. Most server
 * actions follow one path: a dialog validates input, a do* method writes state to myApp.sharedPref
 * and starts an ApiHelper with one of the Handler fields, progressHUD covers the wait, and that
 * handler dismisses it and reacts to the ApiResponse status. Ad visibility and interstitial timing
 * depend on stored flags (subscriber, noAds, noBanner, noInterstitial) and on
 * myApp.showInterstitial. They also depend on a count down held on the application object, which
 * is paused and resumed with the activity. onCreate can also sign the user in from a deep link,
 * and otherwise decides whether to show a launch interstitial.
 */
package com.quarolor.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quarolor.android.adapter.AdapterHistoryList;
import com.quarolor.android.helper.ApiHelper;
import com.quarolor.android.model.ApiResponse;
import com.quarolor.android.model.Word;
import com.quarolor.android.ui.fragments.HomeFragment;
import com.quarolor.android.ui.fragments.NotFoundFragment;
import com.quarolor.android.ui.fragments.SearchFragment;
import com.quarolor.android.utils.SearchInputFilter;
import com.quarolor.android.utils.Tools;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as a NavigationView item listener through onNavigationItemSelected, while the drawer menu
 * itself is bound to the NavController in onCreate.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static String TAG = "MainActivity";

    public ThisApplication myApp;

    /**
     * Kept as a field rather than a local because the listener handed to its own builder calls
     * form.show(), which needs the form that build() returns.
     */
    ConsentForm form;
    private AdView mAdView;
    /**
     * Placeholder that covers the banner's space until the banner reports onAdLoaded; onCreate
     * sizes it to the smart banner height.
     */
    private ImageView mAdViewMask;
    private InterstitialAd mInterstitialAd;
    /**
     * Built once in onCreate with the personalization choice stored at that moment, then reused
     * for every reload. A consent change made later in this activity's life is therefore not
     * applied to interstitial requests.
     */
    private AdRequest interstitialAdRequest;

    /**
     * Shared spinner for server calls: callers show it after starting ApiHelper, and each handler
     * dismisses it as its first step.
     */
    public KProgressHUD progressHUD;
    private Context mContext;

    /**
     * Both flags are set only in onCreate from a deep link; confirmSignUp also decides which toast
     * linkSignInHandler shows.
     */
    private boolean confirmSignUp = false;
    private boolean doSignIn = false;
    /**
     * The deep link's data query parameter, forwarded unchanged by signInWithLink.
     */
    private String data;

    DrawerLayout drawer;
    NavigationView mainNavigationView;
    private AppBarConfiguration mAppBarConfiguration;

    public String contactRequestType = "";

    /**
     * Last answer sent by doRedButton or doGreenButton; the yes button in showOtherAnswers
     * searches it.
     */
    public String redPattern = "";
    /**
     * Query taken from the result view's tag, kept so signInHandler can open greenButtonDialog for
     * it once a sign-in started from showResultYesDialog succeeds.
     */
    public String greenQuery = "";

    /**
     * Hidden while the history is empty. doSearch shows it when it adds an entry, and clearHistory
     * or a failed search that empties the list hides it again.
     */
    private MaterialButton historyClearBtn;

    NavigationView historyNavigationView;
    private RecyclerView recyclerViewHistory;
    private AdapterHistoryList adapterHistory;
    /**
     * Backing list of adapterHistory, newest first because doSearch inserts at index 0; any change
     * to it must be followed by notifyDataSetChanged on the adapter.
     */
    public List<Word> historyWords;
    /**
     * Records whether the latest doSearch prepended an entry; searchHandler reads it to take that
     * entry back out when the search fails.
     */
    private boolean searchAddedToHistory;
    /**
     * Set by doSignIn from the sign-in dialog's green mode; signInHandler reads it and resets it
     * before opening the green dialog.
     */
    public boolean showGreenDialogOnSignIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Errors from the base setup or from inflating the layout are recorded in Crashlytics and
        // then rethrown, so the activity still fails to start but the exception reaches the crash
        // report.
        try {
            super.onCreate(savedInstanceState);

            myApp = (ThisApplication) getApplication();
            mContext = this;

            // Phones are locked to portrait; devices that Tools.isTablet reports as tablets are
            // left unlocked.
            if (!Tools.isTablet(this)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            setContentView(R.layout.activity_main);
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Built once and reused for every request. Because setCancellable(false) stops the user
        // from closing it, each request path relies on its handler to dismiss it.
        progressHUD = KProgressHUD.create(MainActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.please_wait))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar just passed to setSupportActionBar, so it is not
        // null here.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        drawer = findViewById(R.id.drawer_layout);
        mainNavigationView = findViewById(R.id.nav_view);

        historyNavigationView = findViewById(R.id.nav_history);
        historyClearBtn = findViewById(R.id.history_clear_btn);
        // Starts invisible because historyWords is created empty just below and is kept only in
        // memory, so every new activity begins with no history.
        historyClearBtn.setVisibility(View.INVISIBLE);
        recyclerViewHistory =  findViewById(R.id.history_list);
        recyclerViewHistory.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewHistory.setHasFixedSize(true);
        recyclerViewHistory.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        historyWords = new ArrayList<>();
        adapterHistory = new AdapterHistoryList(this, historyWords);
        recyclerViewHistory.setAdapter(adapterHistory); adapterHistory.notifyDataSetChanged();
        // Both history listeners rerun a search with type history, which doSearch does not add to
        // the list a second time.
        adapterHistory.setOnItemClickListener(new AdapterHistoryList.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Word obj, int position) {
                historyWordClick(obj);
            }
        });
        adapterHistory.setOnLettersClickListener(new AdapterHistoryList.OnLettersClickListener() {
            @Override
            public void onLettersClick(View v) {
                historyIconClick(v);
            }
        });

        // Set the Debug Geography for testing purposes
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // Applies the EEA debug geography to the consent SDK before the status request below is
        // made, so that request is answered as for that region.
        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);

        String[] publisherIds = {ThisApplication.ADMOB_PUB_ID};
        // The result arrives in a callback later on. The banner and interstitial requests built
        // further down in onCreate therefore read the npa flag as it was stored before this
        // update, and only requests built afterwards see a new choice.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                // UNKNOWN marks the user as needing consent and opens the form. The two known
                // statuses record whether ads must be non-personalized and clear the must-consent
                // flag.
                if (consentStatus.equals(ConsentStatus.UNKNOWN)) {
                    // User's consent status unknown
                    myApp.sharedPref.setMustConsent(true);
                    askConsent();
                }
                else if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
                    myApp.sharedPref.setNonPersonalizedAds(true);
                    myApp.sharedPref.setMustConsent(false);
                }
                else if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                    myApp.sharedPref.setNonPersonalizedAds(false);
                    myApp.sharedPref.setMustConsent(false);
                }
            }

            // On failure nothing is written, so the consent flags stored by an earlier run stay in
            // effect.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_fg_home)
                .setDrawerLayout(drawer)
                .build();
        // Home is the only top-level destination, so other destinations show an up arrow in the
        // toolbar; the left drawer menu is bound to the same controller.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(mainNavigationView, navController);



        mAdView = findViewById(R.id.adView);
        mAdViewMask = findViewById(R.id.adViewMask);

        // The mask takes the smart banner's pixel height for this screen so the space is reserved
        // before any ad arrives; a height of 0 leaves the height set in the layout.
        int smartBannerHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
        if (smartBannerHeight > 0 ) {
            mAdViewMask.getLayoutParams().height = smartBannerHeight;
        }

        // The mask starts above the banner; onAdLoaded hides it and raises the banner in its
        // place.
        mAdViewMask.bringToFront();

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdViewMask.setVisibility(View.GONE);
                mAdView.bringToFront();
            }
        });

        AdRequest adRequest;
        // The npa extra set to 1 asks AdMob for non-personalized ads; the same choice is made
        // again below for the interstitial request.
        if (myApp.sharedPref.getNonPersonalizedAds()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        // The banner is requested even for users who will not see it; bannerHidden only changes
        // the views' visibility.
        mAdView.loadAd(adRequest);

        if (bannerHidden()) {
            mAdViewMask.setVisibility(View.GONE);
            mAdView.setVisibility(View.GONE);
        }

        if (myApp.sharedPref.getNonPersonalizedAds()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            interstitialAdRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            interstitialAdRequest = new AdRequest.Builder().build();
        }
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(ThisApplication.ADMOB_INTER_ID);
        mInterstitialAd.loadAd(interstitialAdRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // After each close a new interstitial is requested at once. The count down
                // restarts at the full interstitial delay, and that delay is also stored, so a
                // pause and resume starts from it again.
                mInterstitialAd.loadAd(interstitialAdRequest);

                myApp.sharedPref.setCountDownDelay(myApp.sharedPref.getInterstitialDelay());
                myApp.newCountDown(myApp.sharedPref.getInterstitialDelay());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });

        // Retrieve the FCM token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure only a warning is logged and no token is stored. On success
                        // the token is kept both on the application object and in sharedPref.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        myApp.fcmToken = Objects.requireNonNull(task.getResult()).getToken();
                        myApp.sharedPref.setFirebaseToken(myApp.fcmToken);
                    }
                });


        // Ad count down
        if (myApp.adCountDown == null) {
            // A count down is started only when none is running. A stored delay of 0 means nothing
            // was saved, so the full interstitial delay is used instead. Example: a pause that
            // stored 15000 resumes at 15000, while a stored 0 falls back to
            // getInterstitialDelay().
            long delay = myApp.sharedPref.getCountDownDelay();
            if (delay == 0) {
                delay = myApp.sharedPref.getInterstitialDelay();
            }
            myApp.newCountDown(delay);
        }

        Intent intent = getIntent();
        String action = intent.getAction();

        // Only VIEW intents are checked; the host names the action and a data query parameter must
        // be present. Host sign_up_confirm with data sets confirmSignUp, host sign_in with data
        // sets doSignIn, and anything else (including a missing data value) continues as a normal
        // launch.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri url = intent.getData();

            if (url != null) {
                String link_type = url.getHost();
                data = url.getQueryParameter("data");
                if (link_type != null && link_type.equals("sign_up_confirm") && data != null) {
                    confirmSignUp = true;
                } else {
                    if (link_type != null && link_type.equals("sign_in") && data != null) {
                        doSignIn = true;
                    }
                }
            }
        }

        // Launch flow, first match wins. A deep link signs in. A pending consent, or a first
        // launch (whose flag is cleared here), skips the ad. Otherwise a launch interstitial is
        // tried only if myApp.freshStart is still set. Every branch leaves freshStart false.
        if (confirmSignUp) {
            myApp.freshStart = false;
            signInWithLink("sign_up_confirm");
        } else {
            if (doSignIn) {
                myApp.freshStart = false;
                signInWithLink("sign_in");
            } else {
                if (myApp.sharedPref.mustConsent()) {
                    myApp.freshStart = false;
                } else {
                    if (myApp.sharedPref.wasFirstLaunch()) {
                        myApp.freshStart = false;
                        myApp.sharedPref.setWasFirstLaunch(false);
                    } else {
                        if (myApp.freshStart) {
                            // Passing true bypasses the showInterstitial flag. If no ad is ready,
                            // the spinner covers a 2000 ms wait and one more attempt follows; if
                            // the ad still has not loaded, showInterstitialNow only requests
                            // another load and nothing is shown.
                            if (mInterstitialAd.isLoaded()) {
                                showInterstitialNow(true);
                            } else {
                                progressHUD.show();
                                final Handler handler1 = new Handler();
                                handler1.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressHUD.isShowing()) {
                                            progressHUD.dismiss();
                                        }
                                        showInterstitialNow(true);
                                    }
                                }, 2000);
                            }
                        }
                        myApp.freshStart = false;
                    }
                }
            }
        }

        // Brings the drawer in line with the stored login state at start; the link sign-in handler
        // calls it again when its reply arrives.
        reloadDrawer();
    }

    @Override
    protected void onDestroy() {
        // The spinner is a dialog bound to this activity, so it is dismissed before destruction
        // rather than left attached to a finished window.
        if (progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The remaining delay is read from myApp and stored before the timer is cancelled. The
        // timer is then set to null, which is what makes onResume rebuild it from that stored
        // value; without nulling it, onResume would skip the restart.
        myApp.sharedPref.setCountDownDelay(myApp.delayBeforeInterstitial);
        if (myApp.adCountDown != null) {
            myApp.adCountDown.cancel();
            myApp.adCountDown = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Same fallback as in onCreate, where a stored 0 means the full interstitial delay. After
        // a pause, the timer was nulled by onPause, so this branch starts a new one from the saved
        // remaining delay.
        if (myApp.adCountDown == null) {
            long delay = myApp.sharedPref.getCountDownDelay();
            if (delay == 0) {
                delay = myApp.sharedPref.getInterstitialDelay();
            }
            myApp.newCountDown(delay);
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The history icon opens the right-hand drawer from its END edge; that drawer is a
        // separate DrawerLayout from the main left drawer found in onCreate.
        if (item.getItemId() == R.id.action_history) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout_right);
            drawer.openDrawer(GravityCompat.END);

            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Tries an interstitial, which appears only when myApp.showInterstitial allows it.
        // Returning false tells NavigationView not to mark the item as selected.
        showInterstitialNow(false);

        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // When an interstitial actually shows, it consumes the up press: false is returned and no
        // navigation happens, so the user presses up again after closing the ad.
        if (myApp.showInterstitial) {
            if (showInterstitialNow(false)) {
                return false;
            }
        }

        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // With the back-button setting off, search results are added without a back stack entry.
        // Back from a SearchFragment therefore puts a fresh home screen on top, and every other
        // case uses the normal back handling.
        if (!myApp.sharedPref.backButton()
                && getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof SearchFragment) {
            reloadHomeFragment();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Adds a new HomeFragment flagged isReload on top of whatever the nav host container shows,
     * without a back stack entry and outside the NavController. It then re-syncs the banner, whose
     * hidden state can change after sign-in or logout.
     */
    public void reloadHomeFragment() {
        FragmentManager fm = getSupportFragmentManager();

        HomeFragment homeFragment = new HomeFragment();
        homeFragment.isReload = true;

        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.nav_host_fragment, homeFragment)
                .disallowAddToBackStack()
                .commit();

        if (bannerHidden()) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    /** Subscribers and users with either the no-ads or the no-banner flag get no banner. */
    private boolean bannerHidden() {
        return myApp.sharedPref.isSubscriber() || myApp.sharedPref.noAds() || myApp.sharedPref.noBanner();
    }

    /**
     * The extra tells OfflineActivity it was opened from here, and finish() takes this activity
     * off the task so back does not return to it.
     */
    public void goToOfflineActivity() {
        Intent intentOffline = new Intent(this, OfflineActivity.class);
        intentOffline.putExtra("fromMainActivity", true);
        startActivity(intentOffline);
        finish();
    }


    /**
     * Switches the drawer between two sets of items. Logged-in users get the email in the header
     * plus account, answers and logout, with titles coloured through spans. Guests get sign up and
     * sign in. Home is marked as checked at the end either way.
     */
    public void reloadDrawer() {
        View headerView = mainNavigationView.getHeaderView(0);
        TextView navUsername = headerView.findViewById(R.id.nav_header_title);
        Menu mainNavigationViewMenu = mainNavigationView.getMenu();
        MenuItem navSignUp = mainNavigationViewMenu.findItem(R.id.nav_dialog_sign_up);
        MenuItem navSignIn = mainNavigationViewMenu.findItem(R.id.nav_dialog_sign_in);
        MenuItem navAccount = mainNavigationViewMenu.findItem(R.id.nav_fg_account);
        MenuItem navAnswers = mainNavigationViewMenu.findItem(R.id.nav_fg_answers);
        MenuItem navLogout = mainNavigationViewMenu.findItem(R.id.nav_dialog_logout);


        if (myApp.sharedPref.userLogged()) {

            navUsername.setText(myApp.sharedPref.getEmail());
            navUsername.setVisibility(View.VISIBLE);

            navSignUp.setVisible(false);
            navSignIn.setVisible(false);

            // Each title is rewrapped in a new SpannableString with a TextAppearanceSpan covering
            // its full length, from 0 to length(); green for account and answers, red for logout.
            SpannableString s1 = new SpannableString(navAccount.getTitle());
            s1.setSpan(new TextAppearanceSpan(this, R.style.TextGreen), 0, s1.length(), 0);
            navAccount.setTitle(s1);
            navAccount.setVisible(true);

            SpannableString s2 = new SpannableString(navAnswers.getTitle());
            s2.setSpan(new TextAppearanceSpan(this, R.style.TextGreen), 0, s2.length(), 0);
            navAnswers.setTitle(s2);
            navAnswers.setVisible(true);

            SpannableString s3 = new SpannableString(navLogout.getTitle());
            s3.setSpan(new TextAppearanceSpan(this, R.style.TextRed), 0, s3.length(), 0);
            navLogout.setTitle(s3);
            navLogout.setVisible(true);

        } else {

            navUsername.setVisibility(View.GONE);

            navSignUp.setVisible(true);
            navSignIn.setVisible(true);

            navAccount.setVisible(false);
            navAnswers.setVisible(false);
            navLogout.setVisible(false);
        }


        mainNavigationView.setCheckedItem(R.id.nav_fg_home);
    }

    /**
     * Sends the link type and the deep link's data value. If building or starting the request
     * throws, the stored password and login flags are cleared and no spinner is shown.
     */
    private void signInWithLink(String link_type) {

        try {
            Map<String, String> params = new HashMap<>();
            params.put("link_type", link_type);
            params.put("data", data);

            ApiHelper apiHelper = new ApiHelper(myApp.sharedPref, mContext, linkSignInHandler, "sign_up_confirm", params);
            apiHelper.start();

            // The spinner is shown after start() because the reply is delivered through a Handler
            // on this main thread, so its dismiss cannot run before this method returns.
            progressHUD.show();

        } catch (Exception e) {
            myApp.sharedPref.setPassword("");
            myApp.sharedPref.setUserLogged(false);
            myApp.sharedPref.setAutoLogin(false);
        }
    }

    /**
     * Created during construction with the no-argument Handler constructor, so it runs on the main
     * thread's looper and may touch views. Status 200 logs the user in with auto-login. Any other
     * status or message code clears the password and login flags. Both outcomes refresh the drawer
     * and reload home.
     */
    final Handler linkSignInHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressHUD.dismiss();
            switch (msg.what) {
                // API response received
                case 2:
                    ApiResponse apiResponse = (ApiResponse) msg.obj;
                    if (apiResponse.status == 200) {

                        myApp.sharedPref.setUserLogged(true);
                        myApp.sharedPref.setAutoLogin(true);

                        if (apiResponse.user != null) {
                            // A value of 1 in abonne marks a subscriber and any other value clears
                            // the flag; date_fin_abo is stored as the subscription end. A response
                            // without a user object leaves both untouched.
                            myApp.sharedPref.setSubscriber(apiResponse.user.abonne == 1);
                            myApp.sharedPref.setSubscriberUntil(apiResponse.user.date_fin_abo);
                        }

                        if (confirmSignUp) {
                            Tools.showToast(mContext, getString(R.string.thank_you_confirm_sign_up), "success");
                        } else {
                            // A non-empty server message takes priority; a null or empty one falls
                            // back to the welcome-back text.
                            String msg_ = (apiResponse.msg != null && !apiResponse.msg.isEmpty()) ? apiResponse.msg : getString(R.string.welcome_back);
                            Tools.showToast(mContext, msg_, "success");
                        }

                    } else {
                        myApp.sharedPref.setPassword("");
                        myApp.sharedPref.setUserLogged(false);
                        myApp.sharedPref.setAutoLogin(false);
                    }

                    reloadDrawer();
                    reloadHomeFragment();

                    break;

                default:
                    myApp.sharedPref.setPassword("");
                    myApp.sharedPref.setUserLogged(false);
                    myApp.sharedPref.setAutoLogin(false);
                    reloadDrawer();
                    reloadHomeFragment();
            }
        }
    };


    /**
     * Builds the consent form with a privacy URL and both the personalized and non-personalized
     * options, then loads it; the listener shows the form once it has loaded. If the URL constant
     * failed to parse, the builder receives null.
     */
    private void askConsent() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://www.wordapp.example");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        form = new ConsentForm.Builder(mContext, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        try {
                            // If showing throws, the close callback is called by hand with
                            // UNKNOWN, so the must-consent flag stays set.
                            form.show();
                        } catch (Exception e) {
                            onConsentFormClosed(ConsentStatus.UNKNOWN, false);
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                        // Same status mapping as the consent update in onCreate. userPrefersAdFree
                        // is not read, and the builder offers no ad-free option.
                        if (consentStatus.equals(ConsentStatus.UNKNOWN)) {
                            // User's consent status unknown
                            myApp.sharedPref.setMustConsent(true);
                        }
                        else if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
                            myApp.sharedPref.setNonPersonalizedAds(true);
                            myApp.sharedPref.setMustConsent(false);
                        }
                        else if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                            myApp.sharedPref.setNonPersonalizedAds(false);
                            myApp.sharedPref.setMustConsent(false);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        form.load();
    }

    /**
     * Returns true only when an interstitial was actually shown. Subscribers and users with noAds
     * or noInterstitial never get one. Otherwise an ad shows if myApp.showInterstitial is set or
     * fromBanner is true; showing clears showInterstitial, and a missing ad triggers a new load
     * and returns false. Example: showInterstitial false with fromBanner false returns false
     * without requesting anything.
     */
    public boolean showInterstitialNow(boolean fromBanner) {
        if (!myApp.sharedPref.isSubscriber()
                && !myApp.sharedPref.noAds()
                && !myApp.sharedPref.noInterstitial()) {
            if (myApp.showInterstitial || fromBanner) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    myApp.showInterstitial = false;
                    return true;
                } else {
                    mInterstitialAd.loadAd(interstitialAdRequest);
                }
            }
        }

        return false;
    }

    /**
     * The clicked view's tag carries the query. Guests get the sign-in dialog in its green form
     * instead, and greenQuery keeps the query so signInHandler can open the green dialog after a
     * successful sign-in.
     */
    public void showResultYesDialog (View v) {
        greenQuery = (String) v.getTag();

        if (!myApp.sharedPref.userLogged()) {
            showSignInDialog(true);
        } else {
            greenButtonDialog(greenQuery);
        }
    }

    /**
     * Unlike the yes path, no sign-in is needed before the red dialog opens.
     */
    public void showResultNoDialog (View v) {
        String query = (String) v.getTag();
        redButtonDialog(query);
    }

    /**
     * The MenuItem parameter gives these overloads the signature a menu item's android:onClick
     * attribute can target; the item itself is ignored.
     */
    public void showSignInDialog(MenuItem item) {
        showSignInDialog(false);
    }

    public void showSignUpDialog(MenuItem item) {
        showSignUpDialog();
    }

    public void showLogOutDialog(MenuItem item) {
        showLogOutDialog();
    }

    /**
     * Searches started this way are recorded in history with type search.
     */
    public void doSearch(String word) {
        doSearch(word, "search");
    }

    /**
     * An empty word only produces an error toast. Otherwise the keyboard is hidden, the query and
     * type are sent, and the spinner covers the request. Any type other than history inserts a
     * Word at the top of historyWords. Nothing checks for duplicates, so searching the same new
     * word twice adds two entries.
     */
    public void doSearch(String word, String historyType) {
        if(word.isEmpty()){
            Tools.showToast(mContext, mContext.getString(R.string.enter_your_search), "error");
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // When nothing has focus a fresh View stands in, so getWindowToken is never called on
        // null.
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);


        Log.d("MainActivity", "Doing search for " + word);

        Map<String, String> params = new HashMap<>();
        params.put("query", word);
        params.put("type", historyType);

        ApiHelper apiHelper = new ApiHelper(myApp.sharedPref, MainActivity.this, searchHandler, "search", params);
        apiHelper.start();

        progressHUD.show();


        searchAddedToHistory = !historyType.equals("history");
        if (searchAddedToHistory) {
            Word word_ = new Word(word);
            word_.historyType = historyType;
            historyWords.add(0, word_);
            adapterHistory.notifyDataSetChanged();
            historyClearBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon's tag holds the word; the right drawer closes first so the results are visible once
     * they arrive.
     */
    private void historyIconClick(View view) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_right);
        drawer.closeDrawer(GravityCompat.END);

        String word = view.getTag().toString();
        doSearch(word, "history");
    }

    /**
     * Same as the icon path, but the word comes from the clicked Word, and type history keeps it
     * from being added again.
     */
    public void historyWordClick(Word obj) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_right);
        drawer.closeDrawer(GravityCompat.END);

        doSearch(obj.word, "history");
    }

    /**
     * The View parameter fits an android:onClick handler. Only the in-memory list is emptied,
     * after which the clear button is hidden.
     */
    public void clearHistory(View view) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_right);
        drawer.closeDrawer(GravityCompat.END);

        historyWords.clear();
        adapterHistory.notifyDataSetChanged();
        historyClearBtn.setVisibility(View.GONE);
    }



    /**
     * On success a SearchFragment is added on top of whatever the host already shows. It goes on
     * the back stack only when the back-button setting is on. commitAllowingStateLoss is used
     * because the reply can arrive after onSaveInstanceState, where a plain commit would throw.
     * A failed search takes its own entry back out of the history, if doSearch added one.
     */
    final Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressHUD.dismiss();
            switch (msg.what) {
                case 2:
                    ApiResponse apiResponse = (ApiResponse) msg.obj;

                    if (apiResponse.status == 200) {
                        FragmentManager fm = getSupportFragmentManager();
                        SearchFragment searchFragment = new SearchFragment();

                        // The fragment's search text is set only when the response carries a
                        // query; otherwise SearchFragment keeps its own default.
                        if (apiResponse.search != null && apiResponse.search.query != null) {
                            searchFragment.search = apiResponse.search.query;
                        }
                        searchFragment.apiResponse = apiResponse;

                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.add(R.id.nav_host_fragment, searchFragment);
                        if (myApp.sharedPref.backButton()) {
                            ft.addToBackStack(null);
                        }
                        ft.commitAllowingStateLoss();

                    } else {
                        // The size check covers a list emptied by clearHistory while the request
                        // was running; the clear button hides again once the list is empty.
                        if (searchAddedToHistory && historyWords.size() > 0) {
                            historyWords.remove(0);
                            adapterHistory.notifyDataSetChanged();

                            if (historyWords.size() == 0) {
                                historyClearBtn.setVisibility(View.GONE);
                            }
                        }

                        // A failed search shows NotFoundFragment in the same container, with the
                        // same back-stack rule as a successful one.
                        FragmentManager fm = getSupportFragmentManager();
                        NotFoundFragment notFoundFragment = new NotFoundFragment();

                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.add(R.id.nav_host_fragment, notFoundFragment);
                        if (myApp.sharedPref.backButton()) {
                            ft.addToBackStack(null);
                        }
                        ft.commitAllowingStateLoss();
                    }
                    break;

                default:
                    // Any message code other than 2 is passed to Tools.handleApiMessages; the
                    // spinner has already been dismissed above.
                    Tools.handleApiMessages(mContext, msg);
            }
        }
    };


    /**
     * Closes the left drawer, prefills the email saved by the previous attempt, and builds a
     * dialog whose positive button is rewired in onShow.
     */
    public void showSignUpDialog() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.LEFT);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_sign_up, null, false);
        AppCompatEditText inputEmail = view.findViewById(R.id.input_email);
        inputEmail.setText(myApp.sharedPref.getEmail());
        AppCompatEditText inputPassword = view.findViewById(R.id.input_password);
        final AlertDialog dialog;

        dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                    }
                })
                .setView(view)
                .setNegativeButton(R.string.CANCEL, null)
                .setPositiveButton(R.string.btn_signup, null)
                .create();


        // The password field's send action submits the same way the button does. Returning false
        // after failed validation lets the event fall through to default handling, and any other
        // action id is reported as handled.
        inputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = true;

                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    String email = inputEmail.getText().toString();
                    String password = inputPassword.getText().toString();

                    if (doSignUp(email, password)) {
                        dialog.dismiss();
                        progressHUD.show();
                    } else {
                        handled = false;
                    }
                }

                return handled;
            }
        });


        // With a null positive listener AlertDialog still dismisses on click, so the button's
        // listener is replaced after the dialog is shown. The dialog then stays open when doSignUp
        // rejects the input and closes only when the request has started.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Dismiss once everything is OK.

                        String email = inputEmail.getText().toString();
                        String password = inputPassword.getText().toString();

                        if (doSignUp(email, password)) {
                            dialog.dismiss();
                            progressHUD.show();
                        }
                    }
                });

            }
        });


        dialog.show();
    }

    /**
     * Emails under 4 characters and passwords under 2 are rejected with a toast, and those length
     * tests already cover the isEmpty checks. The email is saved before the password check, so it
     * is prefilled next time even if the password is rejected. Example: a 4-character email
     * passes, a 3-character one does not.
     */
    private boolean doSignUp(String email, String password) {

        if (email.isEmpty() || email.length() < 4) {
            Tools.showToast(mContext, mContext.getString(R.string.enter_your_email), "error");
            return false;
        }
        myApp.sharedPref.setEmail(email);

        if (password.isEmpty() || password.length() < 2) {
            Tools.showToast(mContext, mContext.getString(R.string.enter_your_password), "error");
            return false;
        }

        // The stored password is the output of Tools.encryptMsg, or an empty string if that
        // throws; the request itself carries the password as typed.
        try {
            String password_ = Tools.encryptMsg(password);
            myApp.sharedPref.setPassword(password_);
        } catch (Exception e) {
            myApp.sharedPref.setPassword("");
        }

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);

        // Returning true tells the dialog callers that the request has started, so they close the
        // dialog and show the spinner.
        ApiHelper apiHelper = new ApiHelper(myApp.sharedPref, mContext, signUpHandler, "sign_up", params);
        apiHelper.start();

        return true;
    }

    /**
     * Each API response is shown as an alert with the server's message, titled as a success for
     * 200 and as an error otherwise. Sign-up does not change the login flags here.
     */
    final Handler signUpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressHUD.dismiss();
            switch (msg.what) {
                case 2:
                    ApiResponse apiResponse = (ApiResponse) msg.obj;
                    if (apiResponse.status == 200) {
                        Tools.showAlert(mContext, getString(R.string.success_title),
                                apiResponse.msg, "success");

                    } else {
                        Tools.showAlert(mContext, getString(R.string.error_occurred),
                                apiResponse.msg, "error");
                    }
                    break;

                default:
                    Tools.handleApiMessages(mContext, msg);
            }
        }
    };


    /**
     * greenDialog swaps the title and intro for the sign-in-required text. It is then passed to
     * doSignIn, which stores it for signInHandler.
     */
    public void showSignInDialog(boolean greenDialog) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.LEFT);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_sign_in, null, false);

        TextView signInTitle = view.findViewById(R.id.sign_in_title);
        TextView signInIntro = view.findViewById(R.id.sign_in_intro);

        if (greenDialog) {
            signInTitle.setText(getString(R.string.please_sign_in));
            signInIntro.setText(getString(R.string.you_must_be_logged));
        }

        final AppCompatEditText inputEmail = view.findViewById(R.id.input_email);
        inputEmail.setText(myApp.sharedPref.getEmail());
        final AppCompatEditText inputPassword = view.findViewById(R.id.input_password);
        TextView forgotPassword = view.findViewById(R.id.forgot_password);
        final AlertDialog dialog;

        dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                    }
                })
                .setView(view)
                .setNegativeButton(R.string.CANCEL, null)
                .setPositiveButton(R.string.btn_signin, null)
                .create();

        inputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = true;

                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    String email = inputEmail.getText().toString();
                    String password = inputPassword.getText().toString();

                    if (doSignIn(email, password, greenDialog)) {
                        dialog.dismiss();
                        progressHUD.show();
                    } else {
                        handled = false;
                    }
                }

                return handled;
            }
        });

        // The forgot-password link closes this dialog before opening the reset dialog, so the two
        // never stack.
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showForgotPasswordDialog();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Dismiss once everything is OK.

                        String email = inputEmail.getText().toString();
                        String password = inputPassword.getText().toString();

                        if (doSignIn(email, password, greenDialog)) {
                            dialog.dismiss();
                            progressHUD.show();
                        }
                    }
                });

            }
        });


        dialog.show();
    }

    /**
     * Same validation and password storage as doSignUp, but the reply goes to signInHandler.
     */
    private boolean doSignIn(String email, String password, boolean greenDialog) {

        if (email.isEmpty() || email.length() < 4) {
            Tools.showToast(mContext, mContext.getString(R.string.enter_your_email), "error");
            return false;
        }
        myApp.sharedPref.setEmail(email);

        if (password.isEmpty() || password.length() < 2) {
            Tools.showToast(mContext, mContext.getString(R.string.enter_your_password), "error");
            return false;
        }

        try {
            String password_ = Tools.encryptMsg(password);
            myApp.sharedPref.setPassword(password_);
        } catch (Exception e) {
            myApp.sharedPref.setPassword("");
        }

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);

        ApiHelper apiHelper = new ApiHelper(myApp.sharedPref, MainActivity.this, signInHandler, "sign_in", params);
        apiHelper.start();

        // Set only after validation passed and the request started, so a rejected form never arms
        // the green follow-up.
        showGreenDialogOnSignIn = greenDialog;

        return true;
    }

    /**
     * A 404 as msg.what is handled before the switch; a 404 status inside a response gets the same
     * dialog. On success the banner is synced to subscriber status and the ad flags. Then either
     * the green dialog reopens once for the pending greenQuery (the flag is reset first), or home
     * is reloaded.
     */
    final Handler signInHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressHUD.dismiss();

            if (msg.what == 404) {
                Tools.invalidUserDialog(MainActivity.this);
            } else {
                switch (msg.what) {
                    case 2:
                        ApiResponse apiResponse = (ApiResponse) msg.obj;

                        // The login flags change only on 200; on 401, 404 or any other status they
                        // keep their previous values.
                        if (apiResponse.status == 200) {
                            myApp.sharedPref.setUserLogged(true);
                            myApp.sharedPref.setAutoLogin(true);

                            if (apiResponse.user != null) {
                                myApp.sharedPref.setSubscriber(apiResponse.user.abonne == 1);
                                myApp.sharedPref.setSubscriberUntil(apiResponse.user.date_fin_abo);
                            }

                            reloadDrawer();

                            if (bannerHidden()) {
                                mAdView.setVisibility(View.GONE);
                            } else {
                                mAdView.setVisibility(View.VISIBLE);
                            }

                            String msg_ = (apiResponse.msg != null && !apiResponse.msg.isEmpty())
                                    ? apiResponse.msg
                                    : getString(R.string.welcome_back);

                            Tools.showToast(mContext, msg_, "success");

                            if (showGreenDialogOnSignIn && !greenQuery.isEmpty()) {
                                showGreenDialogOnSignIn = false;
                                greenButtonDialog(greenQuery);
                            } else {
                                reloadHomeFragment();
                            }

                        } else if (apiResponse.status == 401) {
                            Tools.invalidPasswordDialog(MainActivity.this);
                        } else if (apiResponse.status == 404) {
                            Tools.invalidUserDialog(MainActivity.this);
                        } else {
                            Tools.showAlert(mContext, getString(R.string.error_occurred),
                                    apiResponse.msg, "error");
                        }
                        break;

                    default:
                        Tools.handleApiMessages(mContext, msg);
                }
            }
        }
    };


    /**
     * Built like the sign-up dialog, but the email field carries the send action since it is the
     * only input.
     */
    public void showForgotPasswordDialog() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.LEFT);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_forgot_password, null, false);
        AppCompatEditText inputEmail = view.findViewById(R.id.input_email);
        inputEmail.setText(myApp.sharedPref.getEmail());
        final AlertDialog dialog;

        dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                    }
                })
                .setView(view)
                .setNegativeButton(R.string.CANCEL, null)
                .setPositiveButton(R.string.btn_send, null)
                .create();

        inputEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = true;

                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    String email = inputEmail.getText().toString();

                    if (doForgotPassword(email)) {
                        dialog.dismiss();
                        progressHUD.show();
                    } else {
                        handled = false;
                    }
                }

                return handled;
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Dismiss once everything is OK.

                        String email = inputEmail.getText().toString();

                        if (doForgotPassword(email)) {
                            dialog.dismiss();
                            progressHUD.show();
                        }
                    }
                });

            }
        });


        dialog.show();
    }

    /**
     * Sends only the email, after the same 4-character minimum; it is saved to sharedPref first so
     * later dialogs are prefilled with it.
     */
    private boolean doForgotPassword(String email) {

        if (email.isEmpty() || email.length() < 4) {
            Tools.showToast(mContext, mContext.getString(R.string.enter_your_email), "error");
            return false;
        }
        myApp.sharedPref.setEmail(email);

        Map<String, String> params = new HashMap<>();
        params.put("email", email);

        ApiHelper apiHelper = new ApiHelper(myApp.sharedPref, mContext, forgotPasswordHandler, "forgot_password", params);
        apiHelper.start();

        return true;
    }

    /**
     * Mirrors signUpHandler: the server's message appears in a success alert for 200 and an error
     * alert otherwise.
     */
    final Handler forgotPasswordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressHUD.dismiss();
            switch (msg.what) {
                case 2:
                    ApiResponse apiResponse = (ApiResponse) msg.obj;
                    if (apiResponse.status == 200) {
                        Tools.showAlert(mContext, getString(R.string.success_title),
                                apiResponse.msg, "success");

                    } else {
                        Tools.showAlert(mContext, getString(R.string.error_occurred),
                                apiResponse.msg, "error");
                    }
                    break;

                default:
                    Tools.handleApiMessages(mContext, msg);
            }
        }
    };

    /**
     * Reuses the generic dialog_custom layout as a confirmation, hiding its primary button so only
     * cancel and confirm remain. The dialog can be cancelled with back or an outside tap.
     */
    public void showLogOutDialog() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.LEFT);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView title = dialog.findViewById(R.id.title);
        title.setMovementMethod(LinkMovementMethod.getInstance());
        title.setText(getString(R.string.logout_confirm_title));
        TextView message = dialog.findViewById(R.id.message);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setText(getString(R.string.logout_confirm_msg));

        Button grey = dialog.findViewById(R.id.bt_grey);
        grey.setText(getString(R.string.CANCEL));
        grey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button accent = dialog.findViewById(R.id.bt_accent);
        accent.setText(getString(R.string.yes_sure));
        accent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogout();
                dialog.dismiss();
            }
        });

        Button primary = dialog.findViewById(R.id.bt_primary);
        primary.setVisibility(View.GONE);

        dialog.show();

        // The full-width layout params are applied after show(), once the dialog's window has been
        // set up, so the width takes effect.
        Objects.requireNonNull(dialog.getWindow()).setAttributes(lp);
    }

    /**
     * Local state is cleared before the request starts, so the app is logged out here whatever the
     * server answers.
     */
    private void doLogout() {

        myApp.sharedPref.setPassword("");
        myApp.sharedPref.setAutoLogin(false);
        myApp.sharedPref.setUserLogged(false);
        myApp.sharedPref.setSubscriber(false);
        myApp.sharedPref.setSubscriberUntil("");
        // The current session token is copied into the old-token slot before the active one is
        // blanked; swapping these two lines would copy an empty token.
        myApp.sharedPref.setOldSessionToken(myApp.sharedPref.getSessionToken());
        myApp.sharedPref.setSessionToken("");
        Map<String, String> params = new HashMap<>();
        params.put("manual", "true");

        ApiHelper apiHelper = new ApiHelper(myApp.sharedPref, MainActivity.this, logoutHandler, "logout", params);
        apiHelper.start();

        // Home is reloaded at once, without waiting for the reply.
        reloadHomeFragment();
    }

    /**
     * Reacts the same way to every message, success or not: it dismisses the spinner and refreshes
     * the drawer.
     */
    final Handler logoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressHUD.dismiss();
            reloadDrawer();
        }
    };

    /**
     * Opens without closing a drawer; both the confirm field's send action and the positive button
     * call doChangePassword.
     */
    public void showChangePasswordDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_change_password, null, false);
        final AppCompatEditText inputCurrent = view.findViewById(R.id.input_current);
        final AppCompatEditText inputNew = view.findViewById(R.id.input_new);
        final AppCompatEditText inputConfirm = view.findViewById(R.id.input_confirm);
        final AlertDialog dialog;

        dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                    }
                })
                .setView(view)
                .setNegativeButton(R.string.CANCEL, null)
                .setPositiveButton(R.string.btn_signin, null)
                .create();

        inputConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = true;

                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    String current = inputCurrent.getText().toString();
                    String new_ = inputNew.getText().toString();
                    String confirm = inputConfirm.getText().toString();

                    if (doChangePassword(current, new_, confirm)) {
                        dialog.dismiss();
                        progressHUD.show();
                    } else {
                        handled = false;
                    }
                }

                return handled;
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Dismiss once everything is OK.

                        String current = inputCurrent.getText().toString();
                        String new_ = inputNew.getText().toString();
                        String confirm = inputConfirm.getText().toString();

                        if (doChangePassword(current, new_, confirm)) {
                            dialog.dismiss();
                            progressHUD.show();
                        }
                    }
                });

            }
        });


        dialog.show();
    }

    /**
     * All three fields need at least 2 characters, and the new password must equal the
     * confirmation. Example: new abc and confirm abd are rejected as a mismatch.
     */
    private boolean doChangePassword(String current, String new_, String confirm) {

        if (current.isEmpty() || current.length() < 2 || new_.isEmpty() || new_.length() < 2
                || confirm.isEmpty() || confirm.length() < 2) {
            Tools.showToast(mContext, mContext.getString(R.string.fill_in_all_fileds), "error");
            return false;
        }

        if (!new_.equals(confirm)) {
            Tools.showToast(mContext, mContext.getString(R.string.passwords_do_not_match), "error");
            return false;
        }

        // The encrypted new password is parked in the new-password slot and becomes the stored
        // password only when changePasswordHandler receives 200.
        try {
            String password_ = Tools.encryptMsg(new_);
            myApp.sharedPref.setNewPassword(password_);
        } catch (Exception e) {
            myApp.sharedPref.setNewPassword("");
        }

        Map<String, String> params = new HashMap<>();
        params.put("new_password", new_);
        params.put("current_password", current);

        ApiHelper apiHelper = new ApiHelper(myApp.sharedPref, mContext, changePasswordHandler, "change_password", params);
        apiHelper.start();

        return true;
    }

    /**
     * On 200 the pending password replaces the stored one and the pending slot is emptied. On any
     * other result the stored password is untouched.
     */
    final Handler changePasswordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressHUD.dismiss();
            switch (msg.what) {
                case 2:
                    ApiResponse apiResponse = (ApiResponse) msg.obj;

                    if (apiResponse.status == 200) {
                        myApp.sharedPref.setPassword(myApp.sharedPref.getNewPassword());
                        myApp.sharedPref.setNewPassword("");

                        String msg_ = (apiResponse.msg != null && !apiResponse.msg.isEmpty())
                                ? apiResponse.msg
                                : getString(R.string.password_updated);

                        Tools.showToast(mContext, msg_, "success");

                    } else if (apiResponse.status == 401) {
                        Tools.invalidPasswordDialog(MainActivity.this);
                    } else if (apiResponse.status == 404) {
                        Tools.invalidUserDialog(MainActivity.this);
                    } else {
                        Tools.showAlert(mContext, getString(R.string.error_occurred),
                                apiResponse.msg, "error");
                    }
                    break;

                default:
                    Tools.handleApiMessages(mContext, msg);
            }
        }
    };


    /**
     * Input goes through InputFilter.AllCaps and then SearchInputFilter(true); the green dialog
     * uses the same chain with false. The word comes from the result view and is captured by both
     * submit paths.
     */
    public void redButtonDialog(String word) {
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.AllCaps();
        filters[1] = new SearchInputFilter(true);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_red_button, null, false);
        final AppCompatEditText inputPattern = view.findViewById(R.id.input_pattern);
        inputPattern.setFilters(filters);

        final AlertDialog dialog;

        dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                    }
                })
                .setView(view)
                .setNegativeButton(R.string.CANCEL, null)
                .setPositiveButton(R.string.btn_send, null)
                .create();

        inputPattern.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = true;

                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    String pattern = inputPattern.getText().toString();

                    if (doRedButton(word, pattern)) {
                        dialog.dismiss();
                        progressHUD.show();
                    } else {
                        handled = false;
                    }
                }

                return handled;
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Dismiss once everything is OK.

                        String pattern = inputPattern.getText().toString();

                        if (doRedButton(word, pattern)) {
                            dialog.dismiss();
                            progressHUD.show();
                        }
                    }
                });

            }
        });

        dialog.show();
    }

    /**
     * Only an empty pattern is rejected. The pattern is kept in redPattern before sending so
     * showOtherAnswers can search it later.
     */
    private boolean doRedButton(String word, String pattern) {
        if (pattern.isEmpty()) {
            Tools.showToast(mContext, mContext.getString(R.string.enter_your_pattern), "error");
            return false;
        }
        redPattern = pattern;

        Map<String, String> params = new HashMap<>();
        params.put("query", word);
        params.put("answer", pattern);

        ApiHelper apiHelper = new ApiHelper(myApp.sharedPref, mContext, redButtonHandler, "red_button", params);
        apiHelper.start();

        return true;
    }

    /**
     * nb_results may arrive as Double, Integer or String; a missing key or any other type leaves
     * 0. Example: 3.0 rounds to 3 and "7" parses to 7, while a non-numeric string throws
     * NumberFormatException.
     */
    final Handler redButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressHUD.dismiss();
            switch (msg.what) {
                case 2:
                    ApiResponse apiResponse = (ApiResponse) msg.obj;

                    if (apiResponse.status == 200) {
                        int resultsCount = 0;
                        if (apiResponse.data != null && apiResponse.data.size() > 0) {
                            if (apiResponse.data.containsKey("nb_results")) {
                                if (apiResponse.data.get("nb_results") instanceof Double) {
                                    resultsCount = (int) Math.round((Double) apiResponse.data.get("nb_results"));
                                } else if (apiResponse.data.get("nb_results") instanceof Integer) {
                                    resultsCount = (int) apiResponse.data.get("nb_results");
                                } else if (apiResponse.data.get("nb_results") instanceof String) {
                                    resultsCount = Integer.parseInt(Objects.requireNonNull((String) apiResponse.data.get("nb_results")));
                                }
                            }
                        }

                        // The answers value is cast to a raw ArrayList; showOtherAnswers later
                        // casts each item to String.
                        ArrayList answers = null;
                        if (apiResponse.data != null && apiResponse.data.size() > 0) {
                            if (apiResponse.data.containsKey("answers")) {
                                answers = (ArrayList) apiResponse.data.get("answers");
                            }
                        }

                        String msg_ = (apiResponse.msg != null && !apiResponse.msg.isEmpty())
                                ? apiResponse.msg
                                : getString(R.string.thank_you_red_button);

                        // Zero results with no answers gives a plain success alert; anything else
                        // goes to showOtherAnswers for the dialog that offers a search.
                        if (resultsCount == 0 && (answers == null || answers.size() == 0)) {
                            Tools.showAlert(mContext, getString(R.string.success_title),
                                    msg_, "success");
                        } else {
                            showOtherAnswers(msg_, resultsCount, answers);
                        }

                    } else {
                        Tools.showAlert(mContext, getString(R.string.error_occurred),
                                apiResponse.msg, "error");
                    }
                    break;

                default:
                    Tools.handleApiMessages(mContext, msg);
            }
        }
    };


    /**
     * Appends HTML to the message: a singular or plural header, then one bold coloured line per
     * answer. When resultsCount is positive, it adds either a see-more question (if there are
     * answers) or a found-words line. Example: 2 answers with resultsCount 5 give the plural
     * header, two answer lines and the question.
     */
    private void showOtherAnswers(String msg, int resultsCount, ArrayList answers) {
        if (answers != null && answers.size() > 0) {
            if (answers.size() == 1) {
                msg += "<br/><br/>" + getString(R.string.the_follow_word) + "<br/><br/>";
            } else {
                msg += "<br/><br/>" + getString(R.string.the_follow_words) + "<br/><br/>";
            }

            StringBuilder msgBuilder = new StringBuilder(msg);
            for (int i = 0; i < answers.size(); i++) {
                String answer = (String) answers.get(i);
                msgBuilder.append("- <font color='#FF7043'><b>");
                msgBuilder.append(answer);
                msgBuilder.append("</b></font><br/>");
            }
            msg = msgBuilder.toString();
        }

        // With results but no answers, only the found-words line is added, so the dialog still
        // offers the search.
        if (resultsCount > 0) {
            if (answers != null && answers.size() > 0) {
                msg += "<br/><b>" + getString(R.string.see_more_question) + "</b><br/>";
            } else {
                msg += "<br/>" + getString(R.string.wee_found_words) + "<br/>";
            }
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView title = dialog.findViewById(R.id.title);
        title.setMovementMethod(LinkMovementMethod.getInstance());
        title.setText(getString(R.string.thank_you));
        TextView message = dialog.findViewById(R.id.message);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setText(Html.fromHtml(msg));

        Button grey = dialog.findViewById(R.id.bt_grey);
        grey.setVisibility(View.GONE);

        Button accent = dialog.findViewById(R.id.bt_accent);
        accent.setText(getString(R.string.no_thanks));
        accent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Yes closes the dialog and searches redPattern, the answer just sent; no only closes it.
        // The grey button is hidden above.
        Button primary = dialog.findViewById(R.id.bt_primary);
        primary.setText(getString(R.string.yes_please));
        primary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                doSearch(redPattern);
            }
        });

        dialog.show();

        Objects.requireNonNull(dialog.getWindow()).setAttributes(lp);
    }


    /**
     * Same structure as redButtonDialog, with the suggest button and SearchInputFilter(false). It
     * opens from showResultYesDialog or from signInHandler after a sign-in.
     */
    public void greenButtonDialog(String word) {
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.AllCaps();
        filters[1] = new SearchInputFilter(false);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_green_button, null, false);
        final AppCompatEditText inputPattern = view.findViewById(R.id.input_pattern);
        inputPattern.setFilters(filters);

        final AlertDialog dialog;

        dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                    }
                })
                .setView(view)
                .setNegativeButton(R.string.CANCEL, null)
                .setPositiveButton(R.string.btn_suggest, null)
                .create();

        inputPattern.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = true;

                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    String pattern = inputPattern.getText().toString();

                    if (doGreenButton(word, pattern)) {
                        dialog.dismiss();
                        progressHUD.show();
                    } else {
                        handled = false;
                    }
                }

                return handled;
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Dismiss once everything is OK.

                        String pattern = inputPattern.getText().toString();

                        if (doGreenButton(word, pattern)) {
                            dialog.dismiss();
                            progressHUD.show();
                        }
                    }
                });

            }
        });

        dialog.show();
    }

    /**
     * Rejects only an empty answer, then stores it in redPattern, the field that the yes button in
     * showOtherAnswers searches.
     */
    private boolean doGreenButton(String word, String pattern) {
        if (pattern.isEmpty()) {
            Tools.showToast(mContext, mContext.getString(R.string.enter_your_answer), "error");
            return false;
        }
        redPattern = pattern;

        Map<String, String> params = new HashMap<>();
        params.put("query", word);
        params.put("answer", pattern);

        ApiHelper apiHelper = new ApiHelper(myApp.sharedPref, mContext, greenButtonHandler, "green_button", params);
        apiHelper.start();

        return true;
    }

    /**
     * Same number parsing and dialog choice as redButtonHandler; only the default thank-you text
     * differs.
     */
    final Handler greenButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressHUD.dismiss();
            switch (msg.what) {
                case 2:
                    ApiResponse apiResponse = (ApiResponse) msg.obj;

                    if (apiResponse.status == 200) {
                        int resultsCount = 0;
                        if (apiResponse.data != null && apiResponse.data.size() > 0) {
                            if (apiResponse.data.containsKey("nb_results")) {
                                if (apiResponse.data.get("nb_results") instanceof Double) {
                                    resultsCount = (int) Math.round((Double) apiResponse.data.get("nb_results"));
                                } else if (apiResponse.data.get("nb_results") instanceof Integer) {
                                    resultsCount = (int) apiResponse.data.get("nb_results");
                                } else if (apiResponse.data.get("nb_results") instanceof String) {
                                    resultsCount = Integer.parseInt(Objects.requireNonNull((String) apiResponse.data.get("nb_results")));
                                }
                            }
                        }

                        ArrayList answers = null;
                        if (apiResponse.data != null && apiResponse.data.size() > 0) {
                            if (apiResponse.data.containsKey("answers")) {
                                answers = (ArrayList) apiResponse.data.get("answers");
                            }
                        }

                        String msg_ = (apiResponse.msg != null && !apiResponse.msg.isEmpty())
                                ? apiResponse.msg
                                : getString(R.string.thank_you_green_button);

                        if (resultsCount == 0 && (answers == null || answers.size() == 0)) {
                            Tools.showAlert(mContext, getString(R.string.success_title),
                                    msg_, "success");
                        } else {
                            showOtherAnswers(msg_, resultsCount, answers);
                        }

                    } else {
                        Tools.showAlert(mContext, getString(R.string.error_occurred),
                                apiResponse.msg, "error");
                    }
                    break;

                default:
                    Tools.handleApiMessages(mContext, msg);
            }
        }
    };


    /**
     * View-taking variant for click handlers, so a back button inside a layout follows the same
     * SearchFragment rule as the system back key.
     */
    public void doBackPressed(View view) {
        onBackPressed();
    }
}
