/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * The chat screen's content, which keeps room at its bottom for the keyboard.
 */
package com.zing.zalo.ui.chat;

import android.content.Context;
import android.widget.FrameLayout;

import com.zing.zalo.utils.KeyboardMetrics;

public class ChatFrameLayout extends FrameLayout {
    public final KeyboardMetrics keyboardMetrics = new KeyboardMetrics(0);

    public ChatFrameLayout(Context context) {
        super(context);
    }

    int getRealOffsetBottom() {
        return keyboardMetrics.getHeight();
    }
}
