// Stand-in for AdRequest of the Google Mobile Ads SDK (an ad service): the blank ads of these stand-ins
// need nothing from a request, so the extras bundles given per adapter class are accepted and not kept.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Extras are dropped here, unlike the real builder, which sends them with the request.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
