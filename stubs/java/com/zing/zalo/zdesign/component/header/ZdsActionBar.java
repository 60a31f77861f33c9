/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * The action bar, showing its middle title as its text.
 */
package com.zing.zalo.zdesign.component.header;

import android.content.Context;
import android.widget.TextView;

public class ZdsActionBar extends TextView {
    public ZdsActionBar(Context context) {
        super(context);
    }

    public final void setMiddleTitle(String title) {
        setText(title);
    }
}
