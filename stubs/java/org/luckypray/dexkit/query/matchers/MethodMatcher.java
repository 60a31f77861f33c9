/*
 * Stand-in for DexKit (not served by the registry here): conditions on a method, including what
 * its code uses. A null parameter type matches any type.
 */
package org.luckypray.dexkit.query.matchers;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.enums.StringMatchType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MethodMatcher {
    private Integer modifiers, paramCount;
    private String name, declaredClass, returnType;
    private StringMatchType declaredClassMatch = StringMatchType.Equals;
    private List<String> paramTypes;
    private final List<Object[]> usingStrings = new ArrayList<>();
    private final List<Long> usingNumbers = new ArrayList<>();
    private final List<Object> usingFields = new ArrayList<>(), invokes = new ArrayList<>();

    public static MethodMatcher create() {
        return new MethodMatcher();
    }

    public MethodMatcher name(String name) { this.name = name; return this; }

    public MethodMatcher modifiers(int modifiers) { this.modifiers = modifiers; return this; }

    public MethodMatcher declaredClass(Class<?> clazz) { return declaredClass(clazz.getTypeName(), StringMatchType.Equals); }

    public MethodMatcher declaredClass(String name) { return declaredClass(name, StringMatchType.Equals); }

    public MethodMatcher declaredClass(String name, StringMatchType type) { declaredClass = name; declaredClassMatch = type; return this; }

    public MethodMatcher returnType(Class<?> clazz) { return returnType(clazz.getTypeName()); }

    public MethodMatcher returnType(String name) { returnType = name; return this; }

    public MethodMatcher paramCount(int count) { paramCount = count; return this; }

    public MethodMatcher paramTypes(Class<?>... types) {
        paramTypes = new ArrayList<>();
        for (Class<?> t : types) paramTypes.add(t == null ? null : t.getTypeName());
        return this;
    }

    public MethodMatcher paramTypes(String... types) { paramTypes = Arrays.asList(types); return this; }

    public MethodMatcher addUsingString(String value, StringMatchType type) { usingStrings.add(new Object[]{value, type}); return this; }

    /**
     * This stub takes only a long, where DexKit's takes any Number. An int argument widens, so
     * addUsingNumber(3) matches an ICONST_3 or a BIPUSH 3, each recorded as 3L.
     */
    public MethodMatcher addUsingNumber(long number) { usingNumbers.add(number); return this; }

    public MethodMatcher addUsingField(String descriptor) { usingFields.add(descriptor); return this; }

    public MethodMatcher addUsingField(FieldMatcher matcher) { usingFields.add(matcher); return this; }

    public MethodMatcher addInvoke(String descriptor) { invokes.add(descriptor); return this; }

    public MethodMatcher addInvoke(MethodMatcher matcher) { invokes.add(matcher); return this; }

    public boolean matches(DexKitBridge bridge, DexKitBridge.MethodInfo m) {
        if (m == null) return false;
        if (name != null && !name.equals(m.name)) return false;
        if (modifiers != null && (m.access & modifiers) != modifiers) return false;
        if (declaredClass != null && !declaredClassMatch.matches(m.owner, declaredClass)) return false;
        if (returnType != null && !returnType.equals(m.returnType)) return false;
        if (paramCount != null && paramCount != m.paramTypes.size()) return false;
        if (paramTypes != null) {
            if (paramTypes.size() != m.paramTypes.size()) return false;
            for (int i = 0; i < paramTypes.size(); i++)
                if (paramTypes.get(i) != null && !paramTypes.get(i).equals(m.paramTypes.get(i))) return false;
        }
        for (Object[] s : usingStrings)
            if (m.strings.stream().noneMatch(v -> ((StringMatchType) s[1]).matches(v, (String) s[0]))) return false;
        if (!m.numbers.containsAll(usingNumbers)) return false;
        for (Object f : usingFields)
            if (f instanceof String ? !m.fields.contains(f)
                    : m.fields.stream().noneMatch(ref -> ((FieldMatcher) f).matches(bridge, bridge.getFieldInfo(ref)))) return false;
        for (Object i : invokes)
            if (i instanceof String ? !m.invokes.contains(i)
                    : m.invokes.stream().noneMatch(ref -> ((MethodMatcher) i).matches(bridge, bridge.getMethodInfo(ref)))) return false;
        return true;
    }
}
