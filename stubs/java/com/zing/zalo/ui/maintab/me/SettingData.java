/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * One entry of the "Me" tab's list.
 */
package com.zing.zalo.ui.maintab.me;

public class SettingData {
    public final int id, icon;
    public final String title;
    public String description;
    public Object tracking;

    public SettingData(int id, int icon, String title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }

    @Override
    public String toString() {
        return new StringBuilder("SettingData(id=").append(id).append(", title=").append(title).append(')').toString();
    }
}
