/*
 * Reaches the host app's Application from inside its process.
 */
package io.github.gartetra.zaloxposed.utilities;

import android.content.Context;

public final class CoreUtilityHelper {
    private CoreUtilityHelper() {}

    public static Context GetAppContext() {
        try {
            // Calls the platform's static currentApplication reflectively. It can give null before
            // the Application is created, and any reflective failure is logged and also gives
            // null, so callers must check.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            Logger.e(t);
            return null;
        }
    }
}
