/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * The keyboard height and the visible part of the window, as the app estimates them.
 */
package com.zing.zalo.utils;

import android.graphics.Rect;

public class KeyboardMetrics {
    int height;
    public final Rect visibleRect = new Rect();

    public KeyboardMetrics(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
