/*
 * Stand-in for the libxposed API (not served by the registry here): the framework interface that
 * a module hooks through. Only the members this module calls.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public interface XposedInterface {
    int PRIORITY_DEFAULT = 50;

    /** One call of a hooked method as seen by an interceptor. */
    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        Object[] getArgs();

        Object getArg(int index);

        /** Runs the rest of the chain, down to the original method, with the same arguments. */
        Object proceed();

        /** Runs the rest of the chain with other arguments. */
        Object proceed(Object[] args);
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    void hook(Executable origin, int priority, Hooker hooker);
}
