// Stand-in for the Google ad consent SDK's ConsentStatus (an ad service): the user's ad consent choice.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
