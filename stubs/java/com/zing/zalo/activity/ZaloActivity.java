/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * The main activity: it shows ZaloViews through its view manager.
 */
package com.zing.zalo.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zing.zalo.zview.ZaloViewHost;
import com.zing.zalo.zview.ZaloViewManager;

public class ZaloActivity extends Activity implements ZaloViewHost {
    public final ZaloViewManager viewManager = new ZaloViewManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void openView(Class<?> viewClass, Bundle args, int animation) {
        viewManager.openView(viewClass, args, animation, true);
    }
}
