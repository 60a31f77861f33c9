/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * Keeps the app's light or dark theme; position 0 follows the system, 1 is light, 2 is dark.
 */
package com.zing.zalo.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.zing.zalocore.CoreUtility;

import java.util.ArrayList;

public abstract class ThemeController {
    private static int dark;

    public static final void applyTheme(int position, int oldPosition, ArrayList<Runnable> listeners, boolean save) {
        Context context = CoreUtility.getAppContext();
        boolean systemDark = Build.VERSION.SDK_INT >= 29 && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        dark = position == 2 || (position == 0 && systemDark) ? 1 : 0;
        if (save) context.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putInt("SAVE_SETTING_THEME_SELECTED_POSITION", position).apply();
        if (position != oldPosition) for (Runnable listener : listeners) listener.run();
    }

    public static final int isDark() {
        return dark;
    }

    public static final int getColor(Context context, int id) {
        return context.getResources().getColor(id, context.getTheme());
    }
}
