/*
 * Stand-in for DexKit (not served by the registry here): a class that a query found, loaded on demand.
 */
package org.luckypray.dexkit.result;

public final class ClassData {
    private final String name;

    public ClassData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Class<?> getInstance(ClassLoader classLoader) throws ClassNotFoundException {
        return Class.forName(name, false, classLoader);
    }
}
