/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * Creates ZaloViews and keeps them in a back stack.
 */
package com.zing.zalo.zview;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class ZaloViewManager {
    public final ArrayList<ZaloView> views = new ArrayList<>();
    private final ZaloViewHost host;

    public ZaloViewManager(ZaloViewHost host) {
        this.host = host;
    }

    public final void openView(Class<?> viewClass, Bundle args, int animation, boolean addToBackStack) {
        if (host == null) {
            Log.w("ZaloViewManager", "Cannot show ZaloView, return. mParentZaloView.mInnerView is null");
            return;
        }
        ZaloView view;
        try {
            view = (ZaloView) viewClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create ZaloView ".concat(viewClass.getName()), e);
        }
        view.mViewManager = this;
        view.mActivity = host;
        view.mCalled = false;
        view.onCreate(args);
        if (!view.mCalled) throw new IllegalStateException(view.toString().concat(" did not call through to super.onCreate()"));
        if (!addToBackStack && !views.isEmpty()) views.remove(views.size() - 1);
        views.add(view);
    }
}
