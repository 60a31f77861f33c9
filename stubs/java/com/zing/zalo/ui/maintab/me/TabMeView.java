/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * The "Me" tab: its list of entries and the listener that opens them.
 */
package com.zing.zalo.ui.maintab.me;

import android.content.Context;

import com.zing.zalo.ui.zviews.ZaloViewNewActionBar;

import java.util.ArrayList;

public class TabMeView extends ZaloViewNewActionBar {
    public final TabMeItemClickListener clickListener = new TabMeItemClickListener(this);

    public final boolean isFullZInstantEnabled() {
        return getContext().getSharedPreferences("features", Context.MODE_PRIVATE).getInt("features@tabme@fullzins@enable", 0) == 1;
    }

    public static ArrayList<Object> buildItems() {
        ArrayList<Object> items = new ArrayList<>();
        items.add(item(0, "tab_me_account_and_security"));
        items.add(item(1, "tab_me_privacy"));
        items.add(new SettingDivider());
        items.add(item(3, "tab_me_tool_storage"));
        items.add(new SettingDivider());
        items.add(item(4, "tab_me_business_tools"));
        return items;
    }

    private static SettingData item(int id, String tracking) {
        SettingData data = new SettingData(id, 0, tracking);
        data.tracking = tracking;
        return data;
    }
}
