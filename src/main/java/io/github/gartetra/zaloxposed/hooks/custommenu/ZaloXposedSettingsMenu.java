/*
 * Holds package-private static flags that the hooks in this package share; the class cannot be
 * instantiated.
 */
package io.github.gartetra.zaloxposed.hooks.custommenu;

public final class ZaloXposedSettingsMenu {
    static int categoryIndex;

    // Flag override menu
    static boolean isOpening = false;
    static boolean isOpenSettingMenu = false;

    private ZaloXposedSettingsMenu() {
    }
}
