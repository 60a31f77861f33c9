/*
 * Starts the module as the framework would: the stand-in framework reads the module's entry list,
 * creates the entry class and reports the host app's package, whose classes are the host stand-ins
 * in host-app.jar; the host's resources, in host-res.apk, join the app's as in the host's process.
 * Prints every method and constructor that the module hooked.
 */
package io.github.gartetra.zaloxposed;

import static org.junit.Assert.assertFalse;

import io.github.libxposed.api.StandInFramework;

import java.lang.reflect.Executable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleStartExample {
    /** Does the framework's part: loads the module into the host app's package. */
    static StandInFramework start() throws Exception {
        StandInFramework framework = new StandInFramework();
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(System.getProperty("host.res"));
        ClassLoader loader = ModuleStartExample.class.getClassLoader();
        framework.load(loader, ZaloXposedModule.HOST_PACKAGE, System.getProperty("host.app"), loader);
        return framework;
    }

    @Test
    public void startsAndInstallsHooks() throws Exception {
        StandInFramework framework = start();
        for (Executable hooked : framework.getHooked())
            System.out.println("hooked: " + hooked.getDeclaringClass().getName() + "." + hooked.getName());
        assertFalse(framework.getHooked().isEmpty());
    }
}
