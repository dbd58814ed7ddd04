// Stand-in for the Google ad consent SDK's DebugGeography (an ad service): the location assumed for the
// consent check.
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_DISABLED, DEBUG_GEOGRAPHY_EEA, DEBUG_GEOGRAPHY_NOT_EEA
}
