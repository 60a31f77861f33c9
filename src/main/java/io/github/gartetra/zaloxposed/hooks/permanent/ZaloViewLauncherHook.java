/*
 * Finds a void (Class, Bundle, int) method on the Zalo main activity through DexKit and caches the
 * lookup. It passes that method to the shared ZaloViewLauncher, then hooks the activity's
 * lifecycle so the launcher keeps track of the current instance. onCreate and onResume attach the
 * activity after the original code runs, and onDestroy detaches it before the original runs. Init
 * must be given the method first, because none of the lifecycle hooks are installed when it cannot
 * be found.
 */
package io.github.gartetra.zaloxposed.hooks.permanent;

import android.app.Activity;
import android.os.Bundle;

import io.github.gartetra.zaloxposed.hooks.BaseHook;
import io.github.gartetra.zaloxposed.utilities.DexKitCache;
import io.github.gartetra.zaloxposed.utilities.ZaloViewLauncher;

import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;

public class ZaloViewLauncherHook extends BaseHook {
    @Override
    public void installHooks() throws ClassNotFoundException, NoSuchMethodException {
        // Passing false loads the class without running its static initializers.
        var zaloActivityClass = Class.forName("com.zing.zalo.activity.ZaloActivity", false, this.classLoader);

        // The matcher closure is handed to the cache under a fixed key. It selects a void method
        // declared on the activity whose three parameters are exactly Class, Bundle and int.
        var open = DexKitCache.GetMethod("ZaloViewLauncher_ZaloActivity_OpenView", () ->
                bridge.findMethod(FindMethod.create().matcher(
                        MethodMatcher.create()
                                .declaredClass(zaloActivityClass)
                                .returnType("void")
                                .paramCount(3)
                                .paramTypes(Class.class, Bundle.class, int.class))),
                this.classLoader);

        // Without the open method there is nothing to launch, so the lifecycle hooks are skipped
        // as well.
        if (open == null) return;
        ZaloViewLauncher.get().Init(this.classLoader, open);

        // Attach runs after proceed, so the activity has finished its own onCreate before the
        // launcher receives it.
        doHook(zaloActivityClass.getDeclaredMethod("onCreate", Bundle.class), 10, chain -> {
            var result = chain.proceed();
            ZaloViewLauncher.get().Attach((Activity) chain.getThisObject());
            return result;
        });

        // Attaching again on resume points the launcher back at this instance when it returns to
        // the front.
        doHook(zaloActivityClass.getDeclaredMethod("onResume"), 10, chain -> {
            var result = chain.proceed();
            ZaloViewLauncher.get().Attach((Activity) chain.getThisObject());
            return result;
        });

        // Detach runs before the original onDestroy, so the launcher drops the activity before it
        // is torn down.
        doHook(zaloActivityClass.getDeclaredMethod("onDestroy"), 10, chain -> {
            ZaloViewLauncher.get().Detach((Activity) chain.getThisObject());
            return chain.proceed();
        });
    }
}
