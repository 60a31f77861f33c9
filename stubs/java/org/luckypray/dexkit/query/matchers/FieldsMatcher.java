/*
 * Stand-in for DexKit (not served by the registry here): fields that a class must declare, one
 * per matcher.
 */
package org.luckypray.dexkit.query.matchers;

import org.luckypray.dexkit.DexKitBridge;

import java.util.ArrayList;
import java.util.List;

public final class FieldsMatcher {
    private final List<FieldMatcher> fields = new ArrayList<>();

    public static FieldsMatcher create() {
        return new FieldsMatcher();
    }

    public FieldsMatcher add(FieldMatcher matcher) { fields.add(matcher); return this; }

    public boolean matches(DexKitBridge bridge, DexKitBridge.ClassInfo c) {
        for (FieldMatcher matcher : fields)
            if (c.fields.stream().noneMatch(f -> matcher.matches(bridge, f))) return false;
        return true;
    }
}
