/*
 * Looks up the module's own strings (res/values/strings.xml of the module package) by key and
 * formats them with the given arguments. An unknown key is returned as it is.
 */
package io.github.gartetra.zaloxposed.utilities;

import android.content.Context;
import android.content.res.Resources;

import io.github.gartetra.zaloxposed.BuildConfig;

public final class S {
    private static Resources resources;

    private S() {}

    public static String tr(String key, Object... args) {
        try {
            if (resources == null) {
                Context ctx = CoreUtilityHelper.GetAppContext();
                if (ctx != null)
                    resources = ctx.createPackageContext(BuildConfig.APPLICATION_ID, Context.CONTEXT_IGNORE_SECURITY).getResources();
            }
            int id = resources == null ? 0 : resources.getIdentifier(key, "string", BuildConfig.APPLICATION_ID);
            if (id != 0) return resources.getString(id, args);
        } catch (Throwable t) {
            Logger.e(t);
        }
        return key;
    }
}
