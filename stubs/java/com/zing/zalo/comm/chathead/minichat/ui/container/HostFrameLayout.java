/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * The chat head's window content.
 */
package com.zing.zalo.comm.chathead.minichat.ui.container;

import android.content.Context;
import android.widget.FrameLayout;

public class HostFrameLayout extends FrameLayout {
    public HostFrameLayout(Context context) {
        super(context);
    }
}
