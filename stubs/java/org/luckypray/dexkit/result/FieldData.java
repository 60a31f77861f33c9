/*
 * Stand-in for DexKit (not served by the registry here): a field that a query found, resolved on demand.
 */
package org.luckypray.dexkit.result;

import java.lang.reflect.Field;

public final class FieldData {
    private final String className;
    private final String name;

    public FieldData(String className, String name) {
        this.className = className;
        this.name = name;
    }

    public Field getFieldInstance(ClassLoader classLoader) throws ReflectiveOperationException {
        return Class.forName(className, false, classLoader).getDeclaredField(name);
    }
}
