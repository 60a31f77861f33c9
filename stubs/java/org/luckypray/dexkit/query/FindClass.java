/*
 * Stand-in for DexKit (not served by the registry here): a query for classes by a matcher.
 */
package org.luckypray.dexkit.query;

import org.luckypray.dexkit.query.matchers.ClassMatcher;

public final class FindClass {
    private ClassMatcher matcher;

    public static FindClass create() {
        return new FindClass();
    }

    public FindClass matcher(ClassMatcher matcher) {
        this.matcher = matcher;
        return this;
    }

    public ClassMatcher getMatcher() {
        return matcher;
    }
}
