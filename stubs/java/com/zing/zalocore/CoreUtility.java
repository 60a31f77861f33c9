/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 */
package com.zing.zalocore;

import android.app.ActivityThread;
import android.content.Context;

public final class CoreUtility {
    public static Context getAppContext() {
        return ActivityThread.currentApplication();
    }
}
