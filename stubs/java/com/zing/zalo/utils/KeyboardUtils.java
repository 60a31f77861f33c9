/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * Estimates the keyboard height from what part of the window stays visible.
 */
package com.zing.zalo.utils;

import android.util.Log;
import android.view.View;

public final class KeyboardUtils {
    public static void getSoftKeyboardHeight(View view, KeyboardMetrics metrics, int orientation) {
        view.getWindowVisibleDisplayFrame(metrics.visibleRect);
        metrics.height = Math.max(0, view.getRootView().getHeight() - metrics.visibleRect.bottom);
        Log.d("KeyboardUtils", "KeyboardUtils#getSoftKeyboardHeight: ".concat(String.valueOf(metrics.height)));
    }
}
