/*
 * Stand-in for Firebase Crashlytics, a Google service that can't be had here. It has only the
 * members the app calls and writes each message it gets to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike Crashlytics, the message is not kept for a crash report.
     */
    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }
}
