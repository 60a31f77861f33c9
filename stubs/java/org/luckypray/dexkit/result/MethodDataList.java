/*
 * Stand-in for DexKit (not served by the registry here): the methods a query found.
 */
package org.luckypray.dexkit.result;

import java.util.ArrayList;

public final class MethodDataList extends ArrayList<MethodData> {
}
