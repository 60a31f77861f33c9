/*
 * Reflection helpers shared by the hooks.
 */
package io.github.gartetra.zaloxposed.utilities;

import io.github.gartetra.zaloxposed.hooks.BaseHook;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class Utils {
    private Utils() {}

    public static ClassLoader GetClassLoader() {
        return BaseHook.GetClassLoader();
    }

    /** Makes a shallow copy: a new instance of the same class, made without a constructor, with every field copied. */
    public static Object Clone(Object source) throws ReflectiveOperationException {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object copy = unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), source.getClass());
        for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(copy, field.get(source));
            }
        }
        return copy;
    }

    /** Returns the first field of the class or its superclasses whose type has the given name and whose static modifier matches. */
    public static Field FindFieldByType(Class<?> clazz, String typeName, boolean isStatic) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType().getName().equals(typeName) && Modifier.isStatic(field.getModifiers()) == isStatic) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }
}
