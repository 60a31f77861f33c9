/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * A screen of the app, shown by a ZaloViewManager inside a ZaloViewHost.
 */
package com.zing.zalo.zview;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

public class ZaloView implements ComponentCallbacks, View.OnCreateContextMenuListener {
    public ZaloViewHost mActivity;
    ZaloViewManager mViewManager;
    boolean mCalled;
    protected View mView;

    public void onCreate(Bundle savedInstanceState) {
        mCalled = true;
    }

    public final ZaloViewManager getViewManager() {
        if (mViewManager == null) throw new IllegalStateException(new StringBuilder().append("ZaloView ").append(this).append(" not associated with a zalo view manager.").toString());
        return mViewManager;
    }

    public final ZaloViewHost requireActivity() {
        if (mActivity == null) throw new IllegalStateException(new StringBuilder().append("ZaloView ").append(this).append(" not attached to an activity.").toString());
        return mActivity;
    }

    public final Context getContext() {
        return (Context) requireActivity();
    }

    public final Object getViewModelStore() {
        if (mViewManager == null) throw new IllegalStateException(new StringBuilder().append("Can't access ViewModels from detached fragment: ").append(this).toString());
        return mViewManager;
    }

    public final View getViewLifecycleOwner() {
        if (mView == null) throw new IllegalStateException("Can't access the ZaloView View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()");
        return mView;
    }

    public final void performCreateView(View view) {
        if (view == null) throw new IllegalStateException("Called getViewLifecycleOwner() but onCreateView() returned null");
        if (mView != null) throw new IllegalStateException("Reuse ZaloView instance - Restarter must be created only during owner's initialization stage");
        mView = view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }
}
