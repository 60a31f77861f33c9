/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * What a ZaloView sees of the activity that shows it.
 */
package com.zing.zalo.zview;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.zing.zalo.activity.RequestPermissionInterface;

public interface ZaloViewHost extends RequestPermissionInterface {
    AssetManager getAssets();
    View getCurrentFocus();
    Intent getIntent();
    LayoutInflater getLayoutInflater();
    int getRequestedOrientation();
    void runOnUiThread(Runnable action);
    void startActivityForResult(Intent intent, int requestCode);
    boolean isDestroyed();
    void openView(Class<?> viewClass, Bundle args, int animation);
}
