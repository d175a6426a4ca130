/*
 * Writes debug messages, and exceptions with their stack traces, to the Android log under one tag.
 */
package ixnolix.app.common;

import android.util.Log;

public class AppLog {

    private static final String TAG = "ixnolix";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
