/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * The privacy settings screen: inflate adds a header and its rows, initUI fills them and
 * setActionBarTitle names the screen.
 */
package com.zing.zalo.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zing.zalo.ui.widget.RobotoTextView;
import com.zing.zalo.ui.zviews.ZaloViewNewActionBar;
import com.zing.zalo.zdesign.component.ListItemSetting;

import hostres.R;

public class SettingPrivateV2View extends ZaloViewNewActionBar {
    private static final String[] KEYS = {"view_birthday", "recently_online_status", "display_seen_status", "accept_stranger_call", "allow_auto_friend_click"};
    private final ListItemSetting[] rows = new ListItemSetting[KEYS.length];

    public final View inflate(LayoutInflater inflater, LinearLayout container, Bundle savedInstanceState) {
        Context context = container.getContext();
        int seen = savedInstanceState == null ? 0 : savedInstanceState.getInt("EXTRA_CURRENT_SEEN_SETTING");
        RobotoTextView header = new RobotoTextView(context);
        header.setText("Privacy");
        container.addView(header);
        for (int i = 0; i < KEYS.length; i++) {
            rows[i] = new ListItemSetting(context);
            rows[i].setTitle(KEYS[i]);
            container.addView(rows[i]);
        }
        rows[2].setStateSetting(String.valueOf(seen));
        performCreateView(container);
        return container;
    }

    public final void initUI() {
        SharedPreferences prefs = getContext().getSharedPreferences("SETTING_PRIVACY_APP", Context.MODE_PRIVATE);
        rows[0].setSwitch(prefs.getBoolean("view_birthday", true));
        rows[1].setSwitch(prefs.getBoolean("recently_online_status", true));
        rows[2].setSwitch(prefs.getBoolean("display_seen_status", true));
        rows[3].setSwitch(prefs.getBoolean("accept_stranger_call", true));
        rows[4].setSwitch(prefs.getBoolean("allow_auto_friend_click", true));
    }

    public final void fetchPrivacySettings() {
        boolean online = getContext().getSharedPreferences("SETTING_PRIVACY_APP", Context.MODE_PRIVATE).getInt("last_error", 0) != 254;
        if (!online) rows[0].setStateSetting(getContext().getResources().getText(R.string.str_getPrivacySettings_fromServer_fail, "Could not load privacy settings"));
    }

    public final void setActionBarTitle() {
        actionBar.setMiddleTitle(getContext().getResources().getText(R.string.str_title_setting_private, "Privacy").toString());
    }
}
