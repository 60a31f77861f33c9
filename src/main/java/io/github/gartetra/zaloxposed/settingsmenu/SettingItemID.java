/*
 * Ids of the host's "Me" tab items that the module's own item borrows.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

public final class SettingItemID {
    public static final int PRIVACY = 2;

    private SettingItemID() {}
}
