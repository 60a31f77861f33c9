/*
 * Creates and reads the host's "Me" tab item data (SettingData) through reflection. The tracking
 * field carries a marker that tells the module's own item apart from the host's.
 */
package io.github.gartetra.zaloxposed.hooks.custommenu;

import io.github.gartetra.zaloxposed.utilities.Utils;

public final class TabMeSettingItemHelper {
    private static final String CLASS_NAME = "com.zing.zalo.ui.maintab.me.SettingData";

    private TabMeSettingItemHelper() {}

    public static Object CreateNew(int id, int drawableId, String title) throws ReflectiveOperationException {
        return Class.forName(CLASS_NAME, false, Utils.GetClassLoader())
                .getConstructor(int.class, int.class, String.class).newInstance(id, drawableId, title);
    }

    public static void SetDescription(Object item, String description) throws ReflectiveOperationException {
        item.getClass().getField("description").set(item, description);
    }

    public static void SetTracking(Object item, String tracking) throws ReflectiveOperationException {
        item.getClass().getField("tracking").set(item, tracking);
    }

    public static Object GetTracking(Object item) throws ReflectiveOperationException {
        return item.getClass().getField("tracking").get(item);
    }
}
