/*
 * Stand-in for the libxposed API (not served by the registry here): the callbacks a module gets
 * and what they are told about the package being loaded.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public interface XposedModuleInterface {
    interface PackageLoadedParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();
    }

    default void onPackageLoaded(PackageLoadedParam param) {
    }
}
