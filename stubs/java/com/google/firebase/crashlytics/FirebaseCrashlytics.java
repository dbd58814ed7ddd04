// Stand-in for Firebase Crashlytics (a crash reporting service needing Google's servers): a recorded
// exception is written to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        // Only logged, unlike Crashlytics, which stores a non-fatal report for upload.
        Log.e("FirebaseCrashlytics", "Recorded exception", throwable);
    }
}
