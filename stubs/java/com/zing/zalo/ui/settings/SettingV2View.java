/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * The settings screen: inflate adds its rows to the given layout, initUI fills them and
 * setActionBarTitle names the screen.
 */
package com.zing.zalo.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zing.zalo.ui.zviews.ZaloViewNewActionBar;
import com.zing.zalo.zdesign.component.ListItemSetting;

import hostres.R;

public class SettingV2View extends ZaloViewNewActionBar {
    private ListItemSetting storage;

    public final View inflate(LayoutInflater inflater, LinearLayout container, Bundle savedInstanceState) {
        storage = new ListItemSetting(container.getContext());
        storage.setTitle("Storage");
        container.addView(storage);
        performCreateView(container);
        return container;
    }

    public final void initUI() {
        boolean warn = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("WARNING_FULL_STORAGE_ENABLED_${UserID}", false);
        storage.setStateSetting(warn ? "!" : "");
    }

    public final void setActionBarTitle() {
        actionBar.setMiddleTitle(getContext().getResources().getText(R.string.setting_title, "Settings").toString());
    }
}
