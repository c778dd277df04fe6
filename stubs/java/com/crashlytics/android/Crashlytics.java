/*
 * Stand-in for the Fabric Crashlytics crash reporter (no registry serves it here): the calls the app
 * makes are written to logcat instead of being reported.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, "" + message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user id = " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name = " + name);
    }
}
