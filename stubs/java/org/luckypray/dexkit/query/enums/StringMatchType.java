/*
 * Stand-in for DexKit (not served by the registry here): how a matcher compares a string.
 */
package org.luckypray.dexkit.query.enums;

public enum StringMatchType {
    Equals, Contains, StartsWith, EndsWith;

    public boolean matches(String value, String pattern) {
        if (value == null) return false;
        switch (this) {
            case Contains: return value.contains(pattern);
            case StartsWith: return value.startsWith(pattern);
            case EndsWith: return value.endsWith(pattern);
            default: return value.equals(pattern);
        }
    }
}
