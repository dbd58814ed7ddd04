/*
 * Robolectric tests of MainActivity's ad rules, driven by flags in app.sharedPref and by
 * ThisApplication's showInterstitial and adCountDown fields. After each preference change the
 * tests launch a fresh MainActivity, so the view state they assert comes from the new flags. The
 * interstitial countdown runs on the main looper's clock, which idleFor advances. AppTestBase sets
 * consent in advance, and the consent test sets it back to UNKNOWN before launching so that the
 * form appears.
 */
package com.quarolor.android;

import android.os.Looper;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends AppTestBase {

    /**
     * Advances the paused main looper's clock by ms and runs every posted task and timer that
     * falls due in that span. No real time passes on the main looper, so the countdown ends only
     * when it is moved on this way.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The banner shows and its mask goes once loaded; a subscriber, no-ads or no-banner hides it, also after a home reload. */
    @Test
    public void bannerShownUnlessSubscriberNoAdsOrNoBanner() {
        MainActivity main = launchMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adViewMask).getVisibility());
        // Three rounds each turn on exactly one flag (i=0 subscriber, i=1 no-ads, i=2 no-banner)
        // and clear the other two, so each flag alone must hide the banner.
        for (int i = 0; i < 3; i++) {
            app.sharedPref.setSubscriber(i == 0);
            app.sharedPref.setNoAds(i == 1);
            app.sharedPref.setNoBanner(i == 2);
            main = launchMain();
            // The home reload checks that the banner stays hidden after the fragment is rebuilt,
            // not only on the first layout.
            main.reloadHomeFragment();
            assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        }
    }

    /** The countdown sets showInterstitial when it ends; onPause saves what is left and stops it, onResume goes on from there. */
    @Test
    public void countdownPausesAndFinishes() {
        // With a 5000 ms delay, idling 2500 ms leaves about 2500 ms. The 2000 to 3000 range
        // absorbs the looper steps taken during setup.
        app.sharedPref.setInterstitialDelay(5000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(2500);
        assertFalse(app.showInterstitial);
        // Pausing must store the remaining time and null the timer. The 10000 ms idle that follows
        // proves a stopped countdown does not fire while paused.
        controller.pause();
        long left = app.sharedPref.getCountDownDelay();
        assertTrue("left " + left, left >= 2000 && left <= 3000);
        assertNull(app.adCountDown);
        idleFor(10000);
        assertFalse(app.showInterstitial);
        controller.resume();
        // Idling one second past the stored remainder gives the resumed countdown time to end and
        // set the flag.
        idleFor(left + 1000);
        assertTrue(app.showInterstitial);
    }

    /** No interstitial without the countdown flag or a banner call, none for subscriber/no-ads/no-interstitial, and one use per load. */
    @Test
    public void showInterstitialNowGates() {
        MainActivity main = launchMain();
        // With the countdown flag off, only a banner call (argument true) gets an interstitial,
        // and that call uses it up: an identical second call returns false.
        app.showInterstitial = false;
        assertFalse(main.showInterstitialNow(false));
        assertTrue(main.showInterstitialNow(true));
        assertFalse(main.showInterstitialNow(true));

        // Each blocking flag is set alone while showInterstitial stays true, and each must refuse.
        // The final success shows that the refusals left the flag set, and the success then resets
        // it to false.
        app.showInterstitial = true;
        app.sharedPref.setSubscriber(true);
        assertFalse(main.showInterstitialNow(false));
        app.sharedPref.setSubscriber(false);
        app.sharedPref.setNoAds(true);
        assertFalse(main.showInterstitialNow(false));
        app.sharedPref.setNoAds(false);
        app.sharedPref.setNoInterstitial(true);
        assertFalse(main.showInterstitialNow(false));
        app.sharedPref.setNoInterstitial(false);
        assertTrue(main.showInterstitialNow(false));
        assertFalse(app.showInterstitial);
    }

    /** An unknown consent sets mustConsent and opens the form; each choice is stored as personalised or not. */
    @Test
    public void consentFormStoresTheChoice() {
        // Setting UNKNOWN before launch overrides the PERSONALIZED status from AppTestBase, so the
        // activity must ask for consent.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        launchMain();
        assertTrue(app.sharedPref.mustConsent());
        // The stored getNonPersonalizedAds values show that item 1 of the form's list is the
        // non-personalised choice and item 0 the personalised one. Idling lets the click handler
        // run before the preferences are read.
        shadowOf(latest(android.app.AlertDialog.class)).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.sharedPref.mustConsent());
        assertTrue(app.sharedPref.getNonPersonalizedAds());

        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        launchMain();
        assertTrue(app.sharedPref.mustConsent());
        shadowOf(latest(android.app.AlertDialog.class)).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.sharedPref.mustConsent());
        assertFalse(app.sharedPref.getNonPersonalizedAds());
    }
}
