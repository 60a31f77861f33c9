/*
 * Stand-in for DexKit (not served by the registry here): a query for methods by a matcher.
 */
package org.luckypray.dexkit.query;

import org.luckypray.dexkit.query.matchers.MethodMatcher;

public final class FindMethod {
    private MethodMatcher matcher;

    public static FindMethod create() {
        return new FindMethod();
    }

    public FindMethod matcher(MethodMatcher matcher) {
        this.matcher = matcher;
        return this;
    }

    public MethodMatcher getMatcher() {
        return matcher;
    }
}
