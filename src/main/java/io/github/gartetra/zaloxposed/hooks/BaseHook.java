/*
 * Base of every hook. The module's entry class sets the framework interface, the host class loader
 * and the DexKit bridge once per package load; each hook then finds its targets in installHooks and
 * registers interceptors through doHook.
 */
package io.github.gartetra.zaloxposed.hooks;

import java.lang.reflect.Executable;

import io.github.libxposed.api.XposedInterface;

import org.luckypray.dexkit.DexKitBridge;

public abstract class BaseHook {
    protected static XposedInterface xposed;
    protected static ClassLoader classLoader;
    protected static DexKitBridge bridge;

    public static void Init(XposedInterface xposed, ClassLoader classLoader, DexKitBridge bridge) {
        BaseHook.xposed = xposed;
        BaseHook.classLoader = classLoader;
        BaseHook.bridge = bridge;
    }

    public static ClassLoader GetClassLoader() {
        return classLoader;
    }

    public abstract void installHooks() throws ClassNotFoundException, NoSuchMethodException;

    protected static void doHook(Executable target, XposedInterface.Hooker hooker) {
        doHook(target, XposedInterface.PRIORITY_DEFAULT, hooker);
    }

    protected static void doHook(Executable target, int priority, XposedInterface.Hooker hooker) {
        xposed.hook(target, priority, hooker);
    }
}
