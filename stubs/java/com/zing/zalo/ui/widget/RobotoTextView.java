/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 */
package com.zing.zalo.ui.widget;

import android.content.Context;
import android.widget.TextView;

public class RobotoTextView extends TextView {
    public RobotoTextView(Context context) {
        super(context);
    }
}
