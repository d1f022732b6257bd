/*
 * Stand-in for Firebase Crashlytics, a crash-reporting cloud service that needs a Firebase
 * project's configuration, which this project lacks. Only the members the app calls; each writes to
 * the Android log under the tag FirebaseCrashlytics instead of sending a report.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recorded", throwable);
    }
}
