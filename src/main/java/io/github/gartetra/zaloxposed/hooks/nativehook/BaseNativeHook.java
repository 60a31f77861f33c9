/*
 * Base of hooks written in native code: loading the class loads the module's native library, which
 * holds the installHooks implementation.
 */
package io.github.gartetra.zaloxposed.hooks.nativehook;

public abstract class BaseNativeHook {
    static {
        System.loadLibrary("zaloxposed");
    }

    public abstract void installHooks();
}
