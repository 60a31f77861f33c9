/*
 * Stand-in for DexKit (not served by the registry here): a query for fields by a matcher.
 */
package org.luckypray.dexkit.query;

import org.luckypray.dexkit.query.matchers.FieldMatcher;

public final class FindField {
    private FieldMatcher matcher;

    public static FindField create() {
        return new FindField();
    }

    public FindField matcher(FieldMatcher matcher) {
        this.matcher = matcher;
        return this;
    }

    public FieldMatcher getMatcher() {
        return matcher;
    }
}
