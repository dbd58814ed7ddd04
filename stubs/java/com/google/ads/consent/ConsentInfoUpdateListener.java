// Stand-in for the Google ad consent SDK's ConsentInfoUpdateListener (an ad service): the answer to a
// consent status request.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
