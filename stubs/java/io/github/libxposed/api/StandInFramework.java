/*
 * Stand-in for the Xposed framework that loads a module into a host app (the real one patches ART
 * and cannot run on a JVM). It reads the entry classes from META-INF/xposed/java_init.list, creates
 * them, tells them that a package was loaded, and keeps every hook they register. A hooked method
 * runs only when called through invoke, which passes the call through the interceptors, highest
 * priority first, down to the original method.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInFramework implements XposedInterface {
    private record Entry(int priority, Hooker hooker) {}

    private final Map<Executable, List<Entry>> hooks = new LinkedHashMap<>();

    @Override
    public synchronized void hook(Executable origin, int priority, Hooker hooker) {
        List<Entry> entries = hooks.computeIfAbsent(origin, k -> new ArrayList<>());
        entries.add(new Entry(priority, hooker));
        entries.sort(Comparator.comparingInt((Entry e) -> -e.priority));
    }

    public synchronized List<Executable> getHooked() {
        return new ArrayList<>(hooks.keySet());
    }

    /** Loads every entry class the module lists and reports the package to it. */
    public List<XposedModule> load(ClassLoader moduleLoader, String packageName, String sourceDir, ClassLoader appLoader) throws Exception {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.sourceDir = sourceDir;
        XposedModuleInterface.PackageLoadedParam param = new XposedModuleInterface.PackageLoadedParam() {
            public String getPackageName() { return packageName; }
            public ApplicationInfo getApplicationInfo() { return info; }
            public ClassLoader getClassLoader() { return appLoader; }
        };
        List<XposedModule> modules = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                moduleLoader.getResourceAsStream("META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank()) continue;
                XposedModule module = (XposedModule) moduleLoader.loadClass(line.trim())
                        .getConstructor(XposedInterface.class).newInstance(this);
                module.onPackageLoaded(param);
                modules.add(module);
            }
        }
        return modules;
    }

    /** Calls a method or constructor as the hooked app would, through its interceptors. */
    public Object invoke(Executable target, Object thisObject, Object... args) {
        List<Entry> entries;
        synchronized (this) {
            entries = new ArrayList<>(hooks.getOrDefault(target, List.of()));
        }
        return new Call(target, thisObject, args, entries, 0).proceed();
    }

    private record Call(Executable target, Object thisObject, Object[] args, List<Entry> entries, int index) implements Chain {
        public Executable getExecutable() { return target; }
        public Object getThisObject() { return thisObject; }
        public Object[] getArgs() { return args; }
        public Object getArg(int i) { return args[i]; }
        public Object proceed() { return proceed(args); }

        public Object proceed(Object[] newArgs) {
            try {
                if (index < entries.size())
                    return entries.get(index).hooker.intercept(new Call(target, thisObject, newArgs, entries, index + 1));
                target.setAccessible(true);
                if (target instanceof Method method) return method.invoke(thisObject, newArgs);
                return ((Constructor<?>) target).newInstance(newArgs);
            } catch (InvocationTargetException e) {
                throw StandInFramework.<RuntimeException>sneaky(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } catch (Throwable t) {
                throw StandInFramework.<RuntimeException>sneaky(t);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
