/*
 * Keeps the result of each DexKit query under its key, so a query runs once per process. On a miss
 * the supplier runs and its results are resolved through the given class loader; a query that
 * fails is logged and gives null or an empty list, which is kept too. Raw fields found by other
 * means can be stored and read under their own keys.
 */
package io.github.gartetra.zaloxposed.utilities;

import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class DexKitCache {
    private static final Map<String, List<?>> cache = new ConcurrentHashMap<>();

    private DexKitCache() {}

    private interface Resolver<D, R> {
        R resolve(D data, ClassLoader classLoader) throws ReflectiveOperationException;
    }

    @SuppressWarnings("unchecked")
    private static <D, R> List<R> query(String key, Supplier<? extends List<D>> supplier, ClassLoader classLoader, Resolver<D, R> resolver) {
        return (List<R>) cache.computeIfAbsent(key, k -> {
            List<R> results = new ArrayList<>();
            try {
                for (D data : supplier.get()) results.add(resolver.resolve(data, classLoader));
            } catch (Throwable t) {
                Logger.e(t);
            }
            return results;
        });
    }

    private static <R> R first(List<R> results) {
        return results.isEmpty() ? null : results.get(0);
    }

    public static List<Class<?>> GetClasses(String key, Supplier<? extends List<ClassData>> supplier, ClassLoader classLoader) {
        return query(key, supplier, classLoader, ClassData::getInstance);
    }

    public static Class<?> GetClass(String key, Supplier<? extends List<ClassData>> supplier, ClassLoader classLoader) {
        return first(GetClasses(key, supplier, classLoader));
    }

    public static List<Method> GetMethods(String key, Supplier<? extends List<MethodData>> supplier, ClassLoader classLoader) {
        return query(key, supplier, classLoader, MethodData::getMethodInstance);
    }

    public static Method GetMethod(String key, Supplier<? extends List<MethodData>> supplier, ClassLoader classLoader) {
        return first(GetMethods(key, supplier, classLoader));
    }

    public static Field GetField(String key, Supplier<? extends List<FieldData>> supplier, ClassLoader classLoader) {
        return first(query(key, supplier, classLoader, FieldData::getFieldInstance));
    }

    public static Field GetFieldRaw(String key, ClassLoader classLoader) {
        List<?> results = cache.get(key);
        return results == null ? null : (Field) first(results);
    }

    public static void SetFieldRaw(String key, Field field) {
        cache.put(key, List.of(field));
    }
}
