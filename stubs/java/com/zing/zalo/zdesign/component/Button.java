/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 */
package com.zing.zalo.zdesign.component;

import android.content.Context;
import android.widget.TextView;

public class Button extends TextView {
    public Button(Context context) {
        super(context);
    }
}
