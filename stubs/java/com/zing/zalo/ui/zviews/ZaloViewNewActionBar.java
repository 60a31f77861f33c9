/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * A ZaloView with an action bar.
 */
package com.zing.zalo.ui.zviews;

import android.os.Bundle;

import com.zing.zalo.zdesign.component.header.ZdsActionBar;
import com.zing.zalo.zview.ZaloView;

public class ZaloViewNewActionBar extends ZaloView {
    protected ZdsActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = new ZdsActionBar(getContext());
    }
}
