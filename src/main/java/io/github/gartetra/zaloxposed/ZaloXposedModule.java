/*
 * The module's entry class, listed in META-INF/xposed/java_init.list. When the host app's package
 * loads, it opens the app with DexKit, hands BaseHook the framework, class loader and bridge, finds
 * the app's resource classes, then creates and installs every hook. A hook that fails to install
 * is logged and the others still install.
 */
package io.github.gartetra.zaloxposed;

import io.github.gartetra.zaloxposed.hooks.BaseHook;
import io.github.gartetra.zaloxposed.hooks.ResourceHook;
import io.github.gartetra.zaloxposed.hooks.custommenu.SettingPrivateV2ViewDefacer;
import io.github.gartetra.zaloxposed.hooks.custommenu.SettingV2ViewDefacer;
import io.github.gartetra.zaloxposed.hooks.custommenu.TabMeViewHook;
import io.github.gartetra.zaloxposed.hooks.functional.ConfigImportExportHook;
import io.github.gartetra.zaloxposed.hooks.functional.minichat.ChatHeadIMESyncHook;
import io.github.gartetra.zaloxposed.hooks.nativehook.NativeHook;
import io.github.gartetra.zaloxposed.hooks.permanent.AmoledThemeHook;
import io.github.gartetra.zaloxposed.hooks.permanent.ZaloViewLauncherHook;
import io.github.gartetra.zaloxposed.utilities.Logger;
import io.github.gartetra.zaloxposed.utilities.ResourceHelper;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import org.luckypray.dexkit.DexKitBridge;

public class ZaloXposedModule extends XposedModule {
    public static final String HOST_PACKAGE = "com.zing.zalo";

    public ZaloXposedModule(XposedInterface base) {
        super(base);
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        if (!HOST_PACKAGE.equals(param.getPackageName())) return;
        ClassLoader classLoader = param.getClassLoader();
        DexKitBridge bridge = DexKitBridge.create(param.getApplicationInfo().sourceDir);
        BaseHook.Init(this, classLoader, bridge);
        ResourceHelper.Init(bridge, classLoader);
        BaseHook[] hooks = {new ResourceHook(), new AmoledThemeHook(), new TabMeViewHook(),
                new SettingV2ViewDefacer(), new SettingPrivateV2ViewDefacer(), new ConfigImportExportHook(),
                new ChatHeadIMESyncHook(), new ZaloViewLauncherHook()};
        for (BaseHook hook : hooks) {
            try {
                hook.installHooks();
            } catch (Throwable t) {
                Logger.e(t);
            }
        }
        try {
            new NativeHook().installHooks();
        } catch (Throwable t) {
            Logger.e(t);
        }
    }
}
