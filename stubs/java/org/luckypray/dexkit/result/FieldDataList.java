/*
 * Stand-in for DexKit (not served by the registry here): the fields a query found.
 */
package org.luckypray.dexkit.result;

import java.util.ArrayList;

public final class FieldDataList extends ArrayList<FieldData> {
}
