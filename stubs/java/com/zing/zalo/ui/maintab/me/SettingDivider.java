/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * A gap between groups of the "Me" tab's list.
 */
package com.zing.zalo.ui.maintab.me;

public class SettingDivider {
    public int height = 8;
}
