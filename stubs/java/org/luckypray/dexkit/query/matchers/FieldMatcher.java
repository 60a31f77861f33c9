/*
 * Stand-in for DexKit (not served by the registry here): conditions on a field.
 */
package org.luckypray.dexkit.query.matchers;

import org.luckypray.dexkit.DexKitBridge;

public final class FieldMatcher {
    private Integer modifiers;
    private String name, declaredClass, type;
    private ClassMatcher typeMatcher;

    public static FieldMatcher create() {
        return new FieldMatcher();
    }

    public FieldMatcher name(String name) { this.name = name; return this; }

    public FieldMatcher modifiers(int modifiers) { this.modifiers = modifiers; return this; }

    public FieldMatcher declaredClass(Class<?> clazz) { declaredClass = clazz.getTypeName(); return this; }

    public FieldMatcher type(Class<?> clazz) { type = clazz.getTypeName(); return this; }

    public FieldMatcher type(ClassMatcher matcher) { typeMatcher = matcher; return this; }

    public boolean matches(DexKitBridge bridge, DexKitBridge.FieldInfo f) {
        if (f == null) return false;
        if (modifiers != null && (f.access & modifiers) != modifiers) return false;
        if (name != null && !name.equals(f.name)) return false;
        if (declaredClass != null && !declaredClass.equals(f.owner)) return false;
        if (type != null && !type.equals(f.type)) return false;
        return typeMatcher == null || typeMatcher.matches(bridge, bridge.getClassInfo(f.type));
    }
}
