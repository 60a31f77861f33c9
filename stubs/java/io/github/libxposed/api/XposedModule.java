/*
 * Stand-in for the libxposed API (not served by the registry here): the base of a module's entry
 * class. It hands hook calls on to the framework that created it.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private final XposedInterface base;

    protected XposedModule(XposedInterface base) {
        this.base = base;
    }

    @Override
    public void hook(Executable origin, int priority, Hooker hooker) {
        base.hook(origin, priority, hooker);
    }
}
