/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * The chat head's bubble frame, whose arrow points at the chat head.
 */
package com.zing.zalo.comm.chathead.minichat.ui;

import android.content.Context;
import android.graphics.Point;
import android.widget.FrameLayout;

public class UpArrowLayout extends FrameLayout {
    private final Point pointTo = new Point();

    public UpArrowLayout(Context context) {
        super(context);
    }

    Point getPointTo() {
        return pointTo;
    }
}
