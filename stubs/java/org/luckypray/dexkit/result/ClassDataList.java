/*
 * Stand-in for DexKit (not served by the registry here): the classes a query found.
 */
package org.luckypray.dexkit.result;

import java.util.ArrayList;

public final class ClassDataList extends ArrayList<ClassData> {
}
