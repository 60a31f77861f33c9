/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * The theme settings screen: inflate adds its rows, from the host layout setting_theme_v2_view, to
 * the given layout.
 */
package com.zing.zalo.ui.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zing.zalo.ui.zviews.ZaloViewNewActionBar;
import com.zing.zalo.zdesign.component.ListItemSetting;

public class SettingThemeV2View extends ZaloViewNewActionBar {
    public final View inflate(LayoutInflater inflater, LinearLayout container, Bundle savedInstanceState) {
        Resources res = container.getResources();
        inflater.inflate(res.getIdentifier("setting_theme_v2_view", "layout", "com.zing.zalo"), container, true);
        ListItemSetting font = container.findViewById(res.getIdentifier("itemChangeFont", "id", "com.zing.zalo"));
        font.setTitle("Font");
        font.setShowChevronRight(true);
        performCreateView(container);
        return container;
    }
}
