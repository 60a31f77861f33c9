/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * Opens the screen of a clicked "Me" tab entry.
 */
package com.zing.zalo.ui.maintab.me;

import android.os.Bundle;

import com.zing.zalo.ui.settings.SettingPrivateV2View;
import com.zing.zalo.ui.settings.SettingV2View;

public class TabMeItemClickListener {
    public final TabMeView view;

    public TabMeItemClickListener(TabMeView view) {
        this.view = view;
    }

    public void onItemClick(SettingData item) {
        Bundle args = new Bundle();
        args.putString("STR_SOURCE_START_VIEW", "tab_me_open_item");
        if ("tab_me_privacy".equals(item.tracking)) {
            view.requireActivity().openView(SettingPrivateV2View.class, args, 1);
        } else if ("tab_me_business_tools".equals(item.tracking)) {
            boolean zinstant = view.getContext().getSharedPreferences("features", 0).getBoolean("features@business_account@zinstant@business_tool@enable", false);
            args.putInt("EXTRA_FEATURE_ID", 1350);
            args.putString("EXTRA_SOURCE_OPEN_MA", zinstant ? "https://h5.zdn.vn/zapps/220259427665569271/" : "features@business_account@item_promotion@open_action@action_name");
            view.requireActivity().openView(SettingV2View.class, args, 1);
        } else {
            view.requireActivity().openView(SettingV2View.class, args, 1);
        }
    }
}
