/*
 * Lets the module hand out drawable ids of its own choosing: map ties such an id to host resource
 * names, and the hooks on Resources swap it for the first of those names that the host's R classes
 * hold, before the original lookup runs.
 */
package io.github.gartetra.zaloxposed.hooks;

import android.content.res.Resources;

import io.github.gartetra.zaloxposed.utilities.ResourceHelper;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceHook extends BaseHook {
    private static final Map<Integer, String[]> mapped = new ConcurrentHashMap<>();

    public static void map(int id, String... names) {
        mapped.put(id, names);
    }

    private static int resolve(int id) {
        String[] names = mapped.get(id);
        if (names == null) return id;
        for (String name : names) {
            int resolved = ResourceHelper.GetResourceIdByName(name);
            if (resolved != 0) return resolved;
        }
        return id;
    }

    @Override
    public void installHooks() throws NoSuchMethodException {
        for (Method method : new Method[]{
                Resources.class.getMethod("getDrawable", int.class, Resources.Theme.class),
                Resources.class.getMethod("getDrawableForDensity", int.class, int.class, Resources.Theme.class)})
            doHook(method, chain -> {
                Object[] args = chain.getArgs().clone();
                args[0] = resolve((int) args[0]);
                return chain.proceed(args);
            });
    }
}
