/*
 * Stand-in for DexKit (not served by the registry here): conditions on a class. Every condition
 * that is set must hold; modifiers must all be present.
 */
package org.luckypray.dexkit.query.matchers;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.ClassMatcherList;
import org.luckypray.dexkit.query.MethodMatcherList;
import org.luckypray.dexkit.query.enums.StringMatchType;

import java.util.ArrayList;
import java.util.List;

public final class ClassMatcher {
    private Integer modifiers, methodCount;
    private String className, superClass;
    private StringMatchType classNameMatch = StringMatchType.Equals;
    private final List<String> interfaces = new ArrayList<>();
    private final List<Object[]> usingStrings = new ArrayList<>();
    private final MethodMatcherList methods = new MethodMatcherList();
    private final ClassMatcherList nots = new ClassMatcherList();
    private FieldsMatcher fields;

    public static ClassMatcher create() {
        return new ClassMatcher();
    }

    public ClassMatcher modifiers(int modifiers) { this.modifiers = modifiers; return this; }

    public ClassMatcher className(String name) { return className(name, StringMatchType.Equals); }

    public ClassMatcher className(String name, StringMatchType type) { className = name; classNameMatch = type; return this; }

    public ClassMatcher superClass(String name) { superClass = name; return this; }

    public ClassMatcher methodCount(int count) { methodCount = count; return this; }

    public ClassMatcher addInterface(String name) { interfaces.add(name); return this; }

    public ClassMatcher addUsingString(String value, StringMatchType type) { usingStrings.add(new Object[]{value, type}); return this; }

    public ClassMatcher addMethod(MethodMatcher matcher) { methods.add(matcher); return this; }

    public ClassMatcher not(ClassMatcher matcher) { nots.add(matcher); return this; }

    public ClassMatcher fields(FieldsMatcher matcher) { fields = matcher; return this; }

    public boolean matches(DexKitBridge bridge, DexKitBridge.ClassInfo c) {
        if (c == null) return false;
        if (modifiers != null && (c.access & modifiers) != modifiers) return false;
        if (className != null && !classNameMatch.matches(c.name, className)) return false;
        if (superClass != null && !superClass.equals(c.superName)) return false;
        if (!c.interfaces.containsAll(interfaces)) return false;
        if (methodCount != null && c.methods.stream().filter(m -> !m.name.startsWith("<")).count() != methodCount) return false;
        for (Object[] s : usingStrings)
            if (c.methods.stream().noneMatch(m -> m.strings.stream().anyMatch(v -> ((StringMatchType) s[1]).matches(v, (String) s[0]))))
                return false;
        for (MethodMatcher m : methods)
            if (c.methods.stream().noneMatch(info -> m.matches(bridge, info))) return false;
        for (ClassMatcher n : nots)
            if (n.matches(bridge, c)) return false;
        return fields == null || fields.matches(bridge, c);
    }
}
