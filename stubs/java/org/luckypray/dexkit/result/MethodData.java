/*
 * Stand-in for DexKit (not served by the registry here): a method that a query found, resolved on demand by name and descriptor.
 */
package org.luckypray.dexkit.result;

import org.objectweb.asm.Type;

import java.lang.reflect.Method;

public final class MethodData {
    private final String className;
    private final String name;
    private final String descriptor;

    public MethodData(String className, String name, String descriptor) {
        this.className = className;
        this.name = name;
        this.descriptor = descriptor;
    }

    public Method getMethodInstance(ClassLoader classLoader) throws ReflectiveOperationException {
        for (Method method : Class.forName(className, false, classLoader).getDeclaredMethods())
            if (method.getName().equals(name) && Type.getMethodDescriptor(method).equals(descriptor))
                return method;
        throw new NoSuchMethodException(className + "." + name + descriptor);
    }
}
