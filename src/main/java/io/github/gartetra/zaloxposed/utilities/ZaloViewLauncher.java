/*
 * Opens an app screen by calling a supplied reflective method on a live host Activity, always on
 * the main thread. A single instance holds the method and class loader set by Init, plus a weak
 * reference to the latest activity, which Attach and Detach update. Each Open overload funnels
 * into openInternal, with animType 1 unless one is given, and takes the host from a View or
 * Activity when one is supplied. Without a host, resolveHost tries the tracked activity, then
 * static WeakReference fields of the launcher activity class. Until Init sets the method, opening
 * only logs an error.
 */
package io.github.gartetra.zaloxposed.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ZaloViewLauncher {
  private static final ZaloViewLauncher INSTANCE = new ZaloViewLauncher();

  /**
   * Bound to the main looper, so dispatches posted from background threads run on the UI thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Held weakly so a destroyed activity can be collected; volatile because Attach, Detach and
   * dispatch may run on different threads.
   */
  private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private volatile Method openViewMethod;
  private volatile ClassLoader appClassLoader;

  private ZaloViewLauncher() {}

  public static ZaloViewLauncher get() {
    return INSTANCE;
  }

  public void Init(ClassLoader appClassLoader, Method openViewMethod) {
    this.appClassLoader = appClassLoader;
    this.openViewMethod = openViewMethod;
  }

  public void Attach(Activity activity) {
    if (activity != null) {
      // A null argument is ignored and the previous activity stays tracked.
      currentActivity = new WeakReference<>(activity);
    }
  }

  public void Detach(Activity activity) {
    Activity current = currentActivity.get();
    // The reference comparison means detaching an older activity after a newer one attached leaves
    // the newer one tracked.
    if (current == activity) {
      currentActivity = new WeakReference<>(null);
    }
  }

  // region Usage

  public static void Open(Class<?> viewClass, Bundle bundle) {
    get().openInternal(viewClass, bundle, 1, null);
  }

  /**
   * animType is passed through unchanged as the third argument of the invoked method.
   */
  public static void Open(Class<?> viewClass, Bundle bundle, int animType) {
    get().openInternal(viewClass, bundle, animType, null);
  }

  /**
   * If the view is null or its context chain has no Activity, the host is null and resolveHost
   * picks one later.
   */
  public static void Open(View sourceView, Class<?> viewClass, Bundle bundle) {
    get().openInternal(viewClass, bundle, 1, findActivity(sourceView));
  }

  public static void Open(Activity hostActivity, Class<?> viewClass, Bundle bundle) {
    get().openInternal(viewClass, bundle, 1, hostActivity);
  }
  // endregion

  private void openInternal(Class<?> viewClass, Bundle bundle, int animType, Activity preferredHost) {
    // All checks run inside the runnable, so they see the state at the moment it runs on the main
    // thread.
    Runnable dispatch = () -> {
      // A caller-supplied host skips isUsable, but the checks below cover the same conditions.
      Activity host = (preferredHost != null) ? preferredHost : resolveHost();
      if (host == null) {
        Logger.e("No live ZaloActivity");
        return;
      }
      if (host.isFinishing() || host.isDestroyed()) {
        Logger.e("Activity is finishing/destroyed");
        return;
      }
      if (openViewMethod == null) {
        Logger.e("openView null");
        return;
      }
      // The receiver must be an instance of the method's declaring class, or invoke would throw.
      if (!openViewMethod.getDeclaringClass().isInstance(host)) {
        Logger.e("host is not a ZaloActivity");
        return;
      }
      try {
        // animType is boxed to an Integer for the reflective call.
        openViewMethod.invoke(host, viewClass, bundle, animType);
      } catch (InvocationTargetException ite) {
        // Unwrapping logs the exception thrown inside the target method, not the reflective
        // wrapper.
        Logger.e(ite.getCause() != null ? ite.getCause() : ite);
      } catch (Throwable t) {
        Logger.e(t);
      }
    };
    // On the main thread the open happens at once; otherwise it is queued, and the caller returns
    // before it runs.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      dispatch.run();
    } else {
      mainHandler.post(dispatch);
    }
  }

  private Activity resolveHost() {
    
    Activity tracked = currentActivity.get();
    if (isUsable(tracked)) return tracked;

    return findLauncherActivity();
  }

  private boolean isUsable(Activity a) {
    if (a == null || a.isFinishing() || a.isDestroyed()) return false;
    Method m = openViewMethod;
    // Before Init sets the method, any live activity counts as usable.
    return m == null || m.getDeclaringClass().isInstance(a);
  }

  private Activity findLauncherActivity() {
    if (appClassLoader == null) return null;
    try {
      // Passing false loads the class without running its static initializers.
      Class<?> launcher = Class.forName(
          "com.zing.zalo.ui.ZaloLauncherActivity", false, appClassLoader);
      // The first static WeakReference field whose referent is a usable Activity is returned; the
      // order comes from getDeclaredFields.
      for (Field field : launcher.getDeclaredFields()) {
        if (!Modifier.isStatic(field.getModifiers())) continue;
        if (!WeakReference.class.isAssignableFrom(field.getType())) continue;
        field.setAccessible(true);
        Object ref = field.get(null);
        if (!(ref instanceof WeakReference)) continue;
        WeakReference<?> weak = (WeakReference<?>) ref;
        Object candidate = weak.get();
        if (candidate instanceof Activity) {
            Activity launcherActivity = (Activity) candidate;
            if (isUsable(launcherActivity)) return launcherActivity;
        }
      }
    } catch (Throwable ignored) {
    }
    // Reached when no class loader is set, the class or fields fail to load, or no field holds a
    // usable activity.
    return null;
  }

  private static Activity findActivity(View view) {
    return view == null ? null : findActivity(view.getContext());
  }

  private static Activity findActivity(Context ctx) {
    // Walks the base-context chain; for example, a ContextThemeWrapper around an Activity unwraps
    // to that Activity.
    while (ctx instanceof ContextWrapper) {
      if (ctx instanceof Activity) return (Activity) ctx;
      Context base = ((ContextWrapper) ctx).getBaseContext();
      // Stops on a wrapper that returns itself as its base, which would otherwise loop forever.
      if (base == ctx) break;
      ctx = base;
    }
    // Covers a final base context that is not a wrapper.
    return (ctx instanceof Activity) ? (Activity) ctx : null;
  }
}
