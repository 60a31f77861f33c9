/*
 * Writes the module's errors to the Android log under one tag.
 */
package io.github.gartetra.zaloxposed.utilities;

import android.util.Log;

public final class Logger {
    private static final String TAG = "ZaloXposed";

    private Logger() {}

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
