// Stand-in for the ad network adapter class of the Google Mobile Ads SDK (an ad service): only used as
// the key of an ad request's extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
