package com.quarolor.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.material.navigation.NavigationView;
import com.quarolor.android.ui.fragments.HomeFragment;
import com.quarolor.android.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    /** Builds the launcher, lets the config call answer, then runs the 1 s delayed decision. */
    private SplashScreenActivity launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitFor(() -> app.sharedPref.getInterstitialDelay() == server.interstitialDelay);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return splash;
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** With no connection the launcher opens the offline screen at once. */
    @Test
    public void offlineLaunchOpensOfflineScreen() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(OfflineActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());
    }

    /** Online first launch syncs the config, stores the supported system language, opens main. */
    @Test
    public void firstLaunchWithSupportedLanguageStoresItAndOpensMain() {
        server.interstitialDelay = 12345;
        SplashScreenActivity splash = launch();
        assertEquals(12345, app.sharedPref.getInterstitialDelay());
        assertEquals("en", app.sharedPref.getLang());
        assertFalse(app.sharedPref.isFirstLaunch());
        assertEquals(MainActivity.class.getName(), started(splash));
    }

    /** An unsupported system language shows the setup dialog; its rows pick, Start opens main. */
    @Test
    @Config(qualifiers = "ja")
    public void firstLaunchWithUnsupportedLanguageShowsSetupDialog() {
        SplashScreenActivity splash = launch();
        AlertDialog setup = latest(AlertDialog.class);
        TextView language = setup.findViewById(R.id.search_language);
        click((View) language.getParent());
        AlertDialog picker = latest(AlertDialog.class);
        shadowOf(picker.getListView()).performItemClick(4);
        shadowOf(getMainLooper()).idle();
        assertEquals("fr", app.sharedPref.getLang());
        assertEquals("Fran\u00e7ais", language.getText().toString());
        assertTrue(setup.isShowing());

        click(setup.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(app.sharedPref.isFirstLaunch());
        assertEquals(MainActivity.class.getName(), started(splash));
    }

    /** A stored email, encrypted password and auto-login flag sign in without asking. */
    @Test
    public void storedCredentialsSignInAutomatically() throws Exception {
        server.addAccount("ann@example.com", "secret1");
        storeCredentials("ann@example.com", "secret1");
        SplashScreenActivity splash = launch();
        waitFor(() -> app.sharedPref.userLogged());
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), started(splash));
    }

    /** A refused auto sign-in clears the stored password and both flags, then opens main. */
    @Test
    public void refusedAutoSignInClearsStoredPassword() throws Exception {
        server.addAccount("ann@example.com", "changed");
        storeCredentials("ann@example.com", "secret1");
        SplashScreenActivity splash = launch();
        waitFor(() -> app.sharedPref.getPassword().isEmpty());
        assertFalse(app.sharedPref.autoLogin());
        assertFalse(app.sharedPref.userLogged());
        assertEquals(MainActivity.class.getName(), started(splash));
    }

    private void storeCredentials(String email, String password) throws Exception {
        app.sharedPref.setFirstLaunch(false);
        app.sharedPref.setEmail(email);
        app.sharedPref.setPassword(Tools.encryptMsg(password));
        app.sharedPref.setAutoLogin(true);
    }

    /** The offline screen's button returns to the screen that opened it. */
    @Test
    public void offlineScreenGoesBackToItsOpener() {
        MainActivity main = launchMain();
        main.goToOfflineActivity();
        assertEquals(MainActivity.class.getName(), started(goBackFrom(shadowOf(main).getNextStartedActivity())));

        Intent fromSplash = new Intent(app, OfflineActivity.class).putExtra("fromSplashScreenActivity", true);
        assertEquals(SplashScreenActivity.class.getName(), started(goBackFrom(fromSplash)));
    }

    private static OfflineActivity goBackFrom(Intent intent) {
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) offline.findViewById(android.R.id.content)).getChildAt(0);
        click(layout.getChildAt(1));
        assertTrue(offline.isFinishing());
        return offline;
    }

    /** The main screen has its toolbar, drawers, home destination and banner slot. */
    @Test
    public void mainScreenShowsHomeAndOpensHistoryDrawer() {
        MainActivity main = launchMain();
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_history));
        assertTrue(destination(main) instanceof HomeFragment);
        NavigationView nav = main.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        assertTrue(menu.findItem(R.id.nav_dialog_sign_in).isVisible());
        assertFalse(menu.findItem(R.id.nav_dialog_logout).isVisible());
        assertEquals(1, nav.getHeaderCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(AdSize.SMART_BANNER.getHeightInPixels(main), main.findViewById(R.id.adViewMask).getLayoutParams().height);

        DrawerLayout history = main.findViewById(R.id.drawer_layout_right);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_history));
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            history.computeScroll();
        }
        assertTrue(history.isDrawerOpen(GravityCompat.END));
    }
}
