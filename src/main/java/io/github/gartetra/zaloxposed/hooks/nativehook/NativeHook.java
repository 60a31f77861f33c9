/*
 * Hook installation is declared as a native method, so its body is implemented outside Java.
 */
package io.github.gartetra.zaloxposed.hooks.nativehook;

public class NativeHook extends BaseNativeHook {
    @Override
    public native void installHooks();
}
