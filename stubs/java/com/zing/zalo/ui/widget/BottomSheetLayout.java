/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * A sheet that rests between a minimum and maximum vertical offset.
 */
package com.zing.zalo.ui.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {
    private float minTranslationY, maxTranslationY;
    private boolean enableScrollY = true, toggleWhenClickNoConsume = true;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public void setMaxTranslationY(float value) {
        maxTranslationY = value;
    }

    public void setMinTranslationY(float value) {
        minTranslationY = value;
    }

    public void setEnableScrollY(boolean enable) {
        enableScrollY = enable;
    }

    public void setEnableToggleWHenClickNoConsume(boolean enable) {
        toggleWhenClickNoConsume = enable;
    }

    public void setMinimizedWithAnimation(boolean minimized) {
        animate().translationY(minimized ? maxTranslationY : minTranslationY).start();
    }
}
