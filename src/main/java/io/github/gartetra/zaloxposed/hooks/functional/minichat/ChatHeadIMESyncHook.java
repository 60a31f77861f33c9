/*
 * Makes the chat head's chat screen make room for the on-screen keyboard using the platform's live
 * window insets, not the host app's own keyboard height estimate. installHooks resolves the app's
 * view classes and keyboard metrics members, then hooks insets dispatch, the insets animation
 * callback setter, attach and detach, the app's keyboard height routine, input method show/hide
 * calls, insets controller state changes and window manager adds and updates. Each host view gets
 * one State in a weak map holding the current IME and navigation bar bottoms, a pre-keyboard
 * baseline, running IME animations and the chat frames beneath it. sample fills that State from
 * insets and queues a relayout when something changes; the keyboard height hook then reads it to
 * rewrite the metrics height and visible rectangle. After explicit keyboard requests or insets
 * state changes, wake resyncs frame by frame for a short time so late inset updates are still
 * picked up.
 */
package io.github.gartetra.zaloxposed.hooks.functional.minichat;

import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import io.github.gartetra.zaloxposed.hooks.BaseHook;
import io.github.gartetra.zaloxposed.utilities.Config;
import io.github.gartetra.zaloxposed.utilities.DexKitCache;
import io.github.gartetra.zaloxposed.utilities.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.luckypray.dexkit.query.FindField;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.FieldMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;

/**
 * Keeps the mini-chat (chat head) layout in sync with the IME by computing the keyboard block
 * from Android's live WindowInsets. Messages and the input view remain inside the original
 * ChatFrameLayout.
 */
public class ChatHeadIMESyncHook extends BaseHook {
    /**
     * Every early return below comes before the first doHook, so a missing class, method or field
     * leaves nothing hooked; the later hooks capture the resolved members in their lambdas, which
     * is why resolution runs first.
     */
    @Override
    public void installHooks() throws ClassNotFoundException, NoSuchMethodException {
        // WindowInsets.Type, WindowInsetsAnimation and setWindowInsetsAnimationCallback need API
        // 30, so older systems get no hooks at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;

        // These classes are loaded without initialization and kept in statics because the static
        // helpers test views against them with isInstance.
        hostFrameLayout = Class.forName("com.zing.zalo.comm.chathead.minichat.ui.container.HostFrameLayout", false, classLoader);
        chatFrameLayout = Class.forName("com.zing.zalo.ui.chat.ChatFrameLayout", false, classLoader);
        upArrowLayout = Class.forName("com.zing.zalo.comm.chathead.minichat.ui.UpArrowLayout", false, classLoader);
        // The keyboard hook casts getPointTo's result to Point to read its y, so install stops if
        // the return type is anything else.
        getPointTo = upArrowLayout.getDeclaredMethod("getPointTo");
        if (getPointTo.getReturnType() != Point.class)
            return;
        getPointTo.setAccessible(true);

        // The app routine that fills keyboard metrics takes (View, metrics, int); it is found by
        // its log strings and stored under a cache key so later starts skip the dex search.
        Method keyboardHeightMethod = DexKitCache.GetMethod(
                "ChatHeadIMESync_KeyboardUtils_GetSoftKeyboardHeight",
                () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                        .modifiers(Modifier.PUBLIC | Modifier.STATIC)
                        .returnType("void")
                        .paramCount(3)
                        .paramTypes("android.view.View", null, "int")
                        .addUsingString("getSoftKeyboardHeight", StringMatchType.Contains)
                        .addUsingString("KeyboardUtils", StringMatchType.Equals)
                        .addUsingString("KeyboardUtils#getSoftKeyboardHeight", StringMatchType.Contains))),
                classLoader);
        if (keyboardHeightMethod == null)
            return;

        // The routine's second parameter type is the metrics object it fills, and it is used to
        // find both the height field and the frame's metrics field.
        Class<?> keyboardMetricsClass = keyboardHeightMethod.getParameterTypes()[1];
        // A cached field is tried first; the marker probe below still runs and replaces it when it
        // finds a match, and keeps it when it finds none.
        kbMetricsHeight = DexKitCache.GetFieldRaw("ChatHeadIMESync_KeyboardMetrics_Height", classLoader);
        // Identify the height field by constructing the metrics with a marker value.
        try {
            // Any int field that reads back the constructor argument is taken as the height; if
            // the class has no public (int) constructor, the exception ends the install with
            // nothing hooked.
            int marker = 6767;
            Object metrics = keyboardMetricsClass.getConstructor(int.class).newInstance(marker);
            for (Field field : keyboardMetricsClass.getDeclaredFields()) {
                if (field.getType() != int.class) {
                    continue;
                }

                boolean acc = field.isAccessible();
                field.setAccessible(true);
                Integer i = (Integer) field.get(metrics);
                if (i != null && i == marker) {
                    kbMetricsHeight = field;
                    break;
                }
                field.setAccessible(acc);
            }
        } catch (Exception ex) {
            Logger.e(ex);
            return;
        }
        if (kbMetricsHeight == null)
            return;
        // The found field is cached so the next start can reuse it even without the probe.
        DexKitCache.SetFieldRaw("ChatHeadIMESync_KeyboardMetrics_Height", kbMetricsHeight);

        // The frame's own public final metrics field; the keyboard hook compares it to the
        // routine's argument so only the metrics belonging to the frame being laid out are
        // rewritten.
        Field kbMetricsInstance = DexKitCache.GetField(
                "ChatHeadIMESync_ChatFrameLayout_KeyboardMetrics",
                () -> bridge.findField(FindField.create().matcher(FieldMatcher.create()
                        .modifiers(Modifier.PUBLIC | Modifier.FINAL)
                        .declaredClass(chatFrameLayout)
                        .type(keyboardMetricsClass))),
                classLoader);
        if (kbMetricsInstance == null)
            return;

        // The first public field typed Object or Rect is taken as the visible area; because it may
        // be typed Object, the keyboard hook checks its value is a Rect before using it.
        Field rect = null;
        for (Field field : keyboardMetricsClass.getFields()) {
            if (field.getType() == Object.class || field.getType() == Rect.class) {
                rect = field;
                break;
            }
        }
        if (rect == null)
            return;
        // Copied into an effectively final local so the keyboard hook's lambda can capture it.
        Field keyboardMetricsRect = rect;

        // Wrap the host's insets animation callback so IME animations are tracked.
        Method insetsCallbackSetter = View.class.getDeclaredMethod(
                "setWindowInsetsAnimationCallback", WindowInsetsAnimation.Callback.class);
        // When the app sets a callback on a host, it is wrapped in Callback so IME animations are
        // tracked and every event is still forwarded; a null argument becomes a tracking-only
        // Callback, and a value that is already a Callback, such as the one state() installs, goes
        // through unwrapped.
        doHook(insetsCallbackSetter, chain -> {
            if (!Config.getEnableChatHead()) {
                return chain.proceed();
            }

            Object self = chain.getThisObject();
            if (self instanceof View && hostFrameLayout.isInstance(self)
                    && !(chain.getArg(0) instanceof Callback)) {
                return chain.proceed(new Object[]{
                        new Callback(state((View) self), (WindowInsetsAnimation.Callback) chain.getArg(0))
                });
            }
            return chain.proceed();
        });

        Method dispatchInsets = View.class.getDeclaredMethod("dispatchApplyWindowInsets", WindowInsets.class);
        // Runs after normal dispatch; the insets are kept as pending, which onEnd falls back to
        // when root insets are null, and are sampled now unless an IME animation is running, in
        // which case onProgress supplies the values.
        doHook(dispatchInsets, chain -> {
            Object result = chain.proceed();
            if (Config.getEnableChatHead()) {
                Object self = chain.getThisObject();
                if (self instanceof View && hostFrameLayout.isInstance(self)) {
                    State state = state((View) self);
                    state.pending = (WindowInsets) chain.getArg(0);
                    if (state.animations.isEmpty()) {
                        sample(state, state.pending);
                    }
                }
            }

            return result;
        });

        Method attached = View.class.getDeclaredMethod("onAttachedToWindow");
        attached.setAccessible(true);
        // On attach, state() creates the State or re-registers its listeners on the current tree
        // observer, and requestApplyInsets asks for a fresh dispatch so the first sample gets real
        // insets.
        doHook(attached, chain -> {
            Object result = chain.proceed();
            if (Config.getEnableChatHead()) {
                Object self = chain.getThisObject();
                if (self instanceof View && hostFrameLayout.isInstance(self)) {
                    View host = (View) self;
                    state(host);
                    host.requestApplyInsets();
                }
            }
            return result;
        });

        Method detached = View.class.getDeclaredMethod("onDetachedFromWindow");
        detached.setAccessible(true);
        // On detach, the epoch bump makes already posted relayout, wake and delayed animation
        // runnables skip themselves, and clearing known and the baseline forces the next sample to
        // report a change and take a new baseline.
        doHook(detached, chain -> {
            Object result = chain.proceed();
            if (Config.getEnableChatHead()) {
                Object self = chain.getThisObject();
                if (self instanceof View && hostFrameLayout.isInstance(self)) {
                    State state = states.get(self);
                    if (state != null) {
                        state.epoch++;
                        state.animations.clear();
                        state.started.clear();
                        state.known = false;
                        state.queued = false;
                        state.pending = null;
                        state.baselineHeight = 0;
                        state.baselineWidth = 0;
                        stopObservation(state);
                    }
                }
            }

            return result;
        });

        // The app's own computation runs first; its metrics are then overwritten only for a
        // ChatFrameLayout inside a host with known insets.
        doHook(keyboardHeightMethod, chain -> {
            try {
                Object result = chain.proceed();
                if (!Config.getEnableChatHead()) {
                    return result;
                }

                Object chatFrame = chain.getArg(0);
                Object metrics = chain.getArg(1);
                if (!(chatFrame instanceof View) || !chatFrameLayout.isInstance(chatFrame)) {
                    return result;
                }

                View frame = (View) chatFrame;
                View host = hostOf(frame);
                // If the metrics argument is not the frame's own field value, it is left
                // untouched.
                if (host == null || !frame.isAttachedToWindow() || kbMetricsInstance.get(frame) != metrics) {
                    return result;
                }

                Object rectValue = keyboardMetricsRect.get(metrics);
                if (!(rectValue instanceof Rect)) {
                    return result;
                }

                Rect rectMetrics = (Rect) rectValue;
                State state = state(host);
                // Records the frame so requestLayout relayouts it on the next change, even if it
                // was added after the last scan.
                state.frames.add(frame);
                if (state.animations.isEmpty()) {
                    sample(state, host.getRootWindowInsets());
                }
                if (!state.known && state.animations.isEmpty()) {
                    sample(state, host.getRootWindowInsets());
                }
                // With no insets sampled yet there is nothing to replace, so the app's result
                // stands.
                if (!state.known) {
                    return result;
                }

                try {
                    int hostHeight = host.getHeight();
                    if (hostHeight <= 0 || frame.getMeasuredHeight() <= 0) {
                        return result;
                    }

                    // occupantTop starts as the frame's top inside the host; in portrait, the
                    // first UpArrowLayout found walking up from the frame raises it to its
                    // getPointTo y when that is larger.
                    int occupantTop = localTop(frame, host);
                    if (frame.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        View cursor = frame;
                        while (cursor != host) {
                            if (upArrowLayout.isInstance(cursor)) {
                                Point point = (Point) getPointTo.invoke(cursor);
                                if (point != null) occupantTop = Math.max(occupantTop, point.y);
                                break;
                            }

                            ViewParent parent = cursor.getParent();
                            if (!(parent instanceof View)) break;
                            cursor = (View) parent;
                        }
                    }

                    // The least height the chat needs: tallest action bar plus tallest input bar,
                    // never below 96 dp.
                    int contentHeight = minimumContent(frame);
                    int imeBottom = state.imeBottom;
                    // When the host still has the baseline width, only the part of the keyboard
                    // still overlapping the host counts; if the host neither moved nor resized
                    // since the baseline, this equals the raw IME bottom.
                    if (state.baselineHeight > 0 && state.baselineWidth == host.getWidth()) {
                        int[] hostLocation = new int[2];
                        host.getLocationOnScreen(hostLocation);
                        imeBottom = remainingOcclusion(hostHeight, hostLocation[1],
                                state.baselineHeight, state.baselineY, state.imeBottom);
                    }
                    // Passing navBottom means the metrics height excludes the navigation bar part
                    // of the IME inset, while visibleBottom uses the full occlusion.
                    Geometry geometry = geometry(hostHeight, occupantTop, contentHeight, imeBottom, state.navBottom);

                    // The keyboard height is written even when the IME is hidden, where geometry
                    // yields zero or less space below the content.
                    kbMetricsHeight.setInt(metrics, geometry.keyboardHeight());
                    // While the IME is hidden the rect bottom is left as the app computed it.
                    if (state.imeBottom > 0) {
                        // Limit the visible area to the part above the keyboard.
                        rectMetrics.bottom = geometry.visibleBottom();
                    }
                } catch (Throwable throwable) {
                    Logger.e(throwable);
                }
                return result;
            } catch (Throwable throwable) {
                // sneakyThrow rethrows exceptions from proceed or the reflective reads unchanged,
                // without wrapping, from a lambda that cannot declare checked exceptions.
                throw sneakyThrow(throwable);
            }
        });

        // Report no bottom offset while the IME is visible for a chat head host.
        Method realOffsetBottom = chatFrameLayout.getDeclaredMethod("getRealOffsetBottom");
        realOffsetBottom.setAccessible(true);
        // Returns 0 only when the frame has a host whose State is known with a nonzero IME bottom;
        // with no host, no State or no keyboard, the app's value is returned.
        doHook(realOffsetBottom, chain -> {
            Object result = chain.proceed();
            if (!Config.getEnableChatHead()) {
                return result;
            }

            Object self = chain.getThisObject();
            if (!(self instanceof View) || !chatFrameLayout.isInstance(self)) {
                return result;
            }

            View host = hostOf((View) self);
            State state = host == null ? null : states.get(host);
            return state != null && state.known && state.imeBottom > 0 ? 0 : result;
        });

        // Resync the host after explicit IME show/hide requests.
        for (Method method : InputMethodManager.class.getDeclaredMethods()) {
            // Every public, non-abstract overload of showSoftInput with a View first parameter,
            // and of hideSoftInputFromWindow with an IBinder first parameter, having two or more
            // parameters, is hooked.
            if (!Modifier.isPublic(method.getModifiers()) || Modifier.isAbstract(method.getModifiers())) {
                continue;
            }

            String name = method.getName();
            Class<?>[] parameters = method.getParameterTypes();
            boolean showSoftInputMethod = name.equals("showSoftInput")
                    && parameters.length >= 2
                    && parameters[0] == View.class;
            boolean hideSoftInputMethod = name.equals("hideSoftInputFromWindow")
                    && parameters.length >= 2
                    && parameters[0] == IBinder.class;
            if (!showSoftInputMethod && !hideSoftInputMethod) {
                continue;
            }

            doHook(method, chain -> {
                if (!Config.getEnableChatHead()) {
                    return chain.proceed();
                }

                // The State is resolved before the call: for show by walking up from the target
                // view, for hide by matching the passed token against each host's window token
                // over a snapshot of the states.
                State requestedState = null;
                if (showSoftInputMethod && chain.getArg(0) instanceof View) {
                    View target = hostOf((View) chain.getArg(0));
                    if (target != null) {
                        requestedState = state(target);
                    }
                } else if (hideSoftInputMethod && chain.getArg(0) != null) {
                    for (State candidateState : new ArrayList<>(states.values())) {
                        View candidateHost = candidateState.host.get();
                        if (candidateHost != null && chain.getArg(0).equals(candidateHost.getWindowToken())) {
                            requestedState = candidateState;
                            break;
                        }
                    }
                }

                // wake runs after the request is issued, so its polling sees the inset changes the
                // request causes.
                Object immResult = chain.proceed();
                if (requestedState != null) {
                    wake(requestedState);
                }
                return immResult;
            });
        }

        // Resync focused, visible hosts whenever the window insets state changes.
        try {
            // InsetsController is looked up by name since it is not public API; each non-abstract
            // onStateChanged(InsetsState) overload gets the same hook.
            Class<?> insetsControllerClass = Class.forName("android.view.InsetsController");
            for (Method method : insetsControllerClass.getDeclaredMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (!method.getName().equals("onStateChanged")
                        || parameters.length != 1
                        || !parameters[0].getName().equals("android.view.InsetsState")
                        || Modifier.isAbstract(method.getModifiers())) {
                    continue;
                }

                doHook(method, chain -> {
                    Object result = chain.proceed();
                    if (!Config.getEnableChatHead()) {
                        return result;
                    }

                    for (State chatHeadState : new ArrayList<>(states.values())) {
                        View host = chatHeadState.host.get();
                        // Only attached, shown, focused hosts are woken, and the wake is posted to
                        // the host's queue rather than run inside the controller's callback.
                        if (host != null && host.isAttachedToWindow() && host.isShown() && host.hasWindowFocus()) {
                            host.post(() -> wake(chatHeadState));
                        }
                    }
                    return result;
                });
            }
        } catch (ClassNotFoundException ignored) {
            // InsetsController is not available on this platform.
        }

        // Stop the chat head window from adjusting itself for the IME.
        Class<?> windowManagerImpl = Class.forName("android.view.WindowManagerImpl");
        // The params are edited in place before proceed: the adjust bits are cleared and set to
        // adjust-nothing, so the system neither pans nor resizes the chat head
        // window for the keyboard.
        for (String methodName : new String[]{"addView", "updateViewLayout"}) {
            Method method = windowManagerImpl.getDeclaredMethod(methodName, View.class, ViewGroup.LayoutParams.class);
            method.setAccessible(true);
            doHook(method, chain -> {
                if (!Config.getEnableChatHead()) {
                    return chain.proceed();
                }

                if (chain.getArg(0) instanceof View && hostFrameLayout.isInstance(chain.getArg(0))
                        && chain.getArg(1) instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) chain.getArg(1);
                    params.softInputMode = (params.softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                }
                return chain.proceed();
            });
        }
    }

    /**
     * Resolved in installHooks before any hook is installed and read by the static helpers from
     * inside those hooks.
     */
    private static Class<?> hostFrameLayout;
    private static Class<?> chatFrameLayout;
    private static Class<?> upArrowLayout;
    private static Method getPointTo;
    private static Field kbMetricsHeight;
    /**
     * One State per host view; weak keys drop an entry once its host is collected, and loops over
     * the map iterate over copied value lists.
     */
    private static final Map<View, State> states = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Per-host record shared by the hooks, tree observer listeners, posted runnables and the
     * animation callback.
     */
    private static final class State {
        final WeakReference<View> host;
        /**
         * IME animations prepared or in progress, compared by identity; while it is non-empty,
         * every sample site except onProgress is skipped, and sample keeps a nonzero IME bottom
         * even if visibility reports hidden.
         */
        final Set<WindowInsetsAnimation> animations = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * IME animations that reached onStart; the API 30 delayed check in onPrepare drops tracked
         * animations missing from here.
         */
        final Set<WindowInsetsAnimation> started = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Chat frames found under the host, weakly held so removed frames can be collected.
         */
        final Set<View> frames = Collections.newSetFromMap(new WeakHashMap<>());
        ViewTreeObserver observer;
        ViewTreeObserver.OnPreDrawListener preDraw;
        ViewTreeObserver.OnGlobalLayoutListener globalLayout;
        /**
         * Last insets dispatched to the host, used by onEnd when root insets are unavailable.
         */
        WindowInsets pending;
        /**
         * IME bottom inset in pixels, clamped to zero or more; zero means hidden.
         */
        int imeBottom;
        /**
         * Navigation bar bottom, frozen at its pre-keyboard value while the IME is shown and the
         * host size is unchanged.
         */
        int navBottom;
        /**
         * Host size at the last sample, compared on the next sample to detect a resize.
         */
        int lastWidth;
        int lastHeight;
        /**
         * Host height, width and screen y captured while the keyboard is hidden, when no baseline
         * exists or when the width changed; remainingOcclusion measures host movement against
         * them.
         */
        int baselineHeight;
        int baselineWidth;
        int baselineY;
        /**
         * Bumped on detach; posted runnables capture it and do nothing once it differs.
         */
        long epoch;
        /**
         * True once sample has read insets since creation or the last detach.
         */
        boolean known;
        /**
         * Set while a requestLayout runnable is posted, so several changes in one frame post only
         * one.
         */
        boolean queued;
        /**
         * wakeQueued blocks a second wake loop; wakeGeneration, bumped by stopObservation, cancels
         * a running loop; wakeUntil is the loop's uptime deadline.
         */
        boolean wakeQueued;
        long wakeGeneration;
        long wakeUntil;

        State(View host) {
            this.host = new WeakReference<>(host);
        }
    }

    /**
     * Gets or creates the host's State under the map's lock. A new State also sets a tracking-only
     * Callback on the host, which passes the setter hook unwrapped; a callback the app sets later
     * is wrapped with this same State. Both paths call observe so listeners move to a new tree
     * observer when it changed.
     */
    private static State state(View host) {
        synchronized (states) {
            State existing = states.get(host);
            if (existing != null) {
                observe(existing, host);
                return existing;
            }

            State state = new State(host);
            states.put(host, state);
            host.setWindowInsetsAnimationCallback(new Callback(state, null));
            observe(state, host);
            return state;
        }
    }

    /**
     * Copies IME and navigation bar bottoms from insets into the State and queues a relayout only
     * if something changed. With no IME animation and the IME reported hidden, bottom becomes 0
     * regardless of the inset value; during an animation the interpolated inset is kept.
     */
    private static void sample(State state, WindowInsets insets) {
        View host = state.host.get();
        if (host == null || insets == null || !host.isAttachedToWindow()) {
            return;
        }

        Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
        int bottom = imeInsets.bottom;
        if (!insets.isVisible(WindowInsets.Type.ime()) && state.animations.isEmpty()) {
            bottom = 0;
        }
        int navBottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        // A size change unfreezes the navigation inset and counts as a change by itself.
        boolean resize = state.lastWidth != host.getWidth() || state.lastHeight != host.getHeight();
        // Example: 120 recorded before the keyboard, then insets report nav 0 with the IME at 900
        // and the same size; navBottom stays 120, so only the IME change sets changed.
        int oldNavBottom = state.navBottom;
        // While the IME is shown and the host size is unchanged, keep the navigation inset
        // recorded before the IME appeared.
        if (bottom == 0 || !state.known || resize) state.navBottom = navBottom;
        else navBottom = oldNavBottom;
        boolean changed = !state.known || state.imeBottom != bottom || navBottom != oldNavBottom || resize;
        state.known = true;
        state.imeBottom = Math.max(0, bottom);
        state.lastWidth = host.getWidth();
        state.lastHeight = host.getHeight();
        // While the keyboard is shown at the same width the pre-keyboard position is kept, so a
        // host that moves afterwards can be measured against it.
        if (bottom == 0 || state.baselineHeight <= 0 || state.baselineWidth != host.getWidth()) {
            state.baselineHeight = host.getHeight();
            state.baselineWidth = host.getWidth();
            int[] hostLocation = new int[2];
            host.getLocationOnScreen(hostLocation);
            state.baselineY = hostLocation[1];
        }
        if (changed) {
            requestLayout(state);
        }
    }

    /**
     * Posts at most one relayout per animation frame; the runnable drops itself if the host
     * detached, was collected, or now maps to a different State, and rescans frames first so newly
     * added chat frames are included.
     */
    private static void requestLayout(State state) {
        View host = state.host.get();
        if (host == null || !host.isAttachedToWindow() || state.queued) {
            return;
        }

        state.queued = true;
        long epoch = state.epoch;
        host.postOnAnimation(() -> {
            state.queued = false;
            View currentHost = state.host.get();
            if (currentHost == null || !currentHost.isAttachedToWindow()
                    || state.epoch != epoch || states.get(currentHost) != state) {
                return;
            }

            collectFrames(state, currentHost);
            for (View frame : new ArrayList<>(state.frames)) {
                // Only relayout frames still attached under this host.
                if (!frame.isAttachedToWindow() || hostOf(frame) != currentHost) continue;
                frame.requestLayout();
            }
            currentHost.requestLayout();
            currentHost.invalidate();
        });
    }

    /**
     * Walks up from the view itself to the nearest HostFrameLayout, returning null once the parent
     * chain leaves the view hierarchy.
     */
    private static View hostOf(View view) {
        View cursor = view;
        while (cursor != null) {
            if (hostFrameLayout.isInstance(cursor)) {
                return cursor;
            }

            ViewParent parent = cursor.getParent();
            cursor = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Registers pre-draw and global-layout listeners that sample root insets whenever no IME
     * animation is tracked. Does nothing while detached or when the same live observer is already
     * in use; otherwise stopObservation first clears the old one, which also ends any wake loop
     * and empties frames, so frames are collected anew.
     */
    private static void observe(State state, View host) {
        if (!host.isAttachedToWindow()) {
            return;
        }

        ViewTreeObserver observer = host.getViewTreeObserver();
        if (state.observer == observer && observer.isAlive()) {
            return;
        }

        stopObservation(state);
        state.observer = observer;
        // Returns true so drawing is never cancelled by this listener.
        state.preDraw = () -> {
            if (state.animations.isEmpty()) {
                sample(state, host.getRootWindowInsets());
            }
            return true;
        };
        state.globalLayout = () -> {
            if (state.animations.isEmpty()) {
                sample(state, host.getRootWindowInsets());
            }
        };
        observer.addOnPreDrawListener(state.preDraw);
        observer.addOnGlobalLayoutListener(state.globalLayout);
        collectFrames(state, host);
    }

    /**
     * Listeners are removed only from a live observer; a dead one has discarded them, so only the
     * references are dropped.
     */
    private static void stopObservation(State state) {
        if (state.observer != null && state.observer.isAlive()) {
            if (state.preDraw != null) state.observer.removeOnPreDrawListener(state.preDraw);
            if (state.globalLayout != null) state.observer.removeOnGlobalLayoutListener(state.globalLayout);
        }
        state.observer = null;
        state.preDraw = null;
        state.globalLayout = null;
        state.wakeGeneration++;
        state.wakeQueued = false;
        state.wakeUntil = 0;
        state.frames.clear();
    }

    /**
     * Breadth-first scan of root's subtree using the list as a queue; each ChatFrameLayout found
     * is added, and frames already recorded are kept.
     */
    private static void collectFrames(State state, View root) {
        ArrayList<View> pending = new ArrayList<>();
        pending.add(root);
        for (int i = 0; i < pending.size(); i++) {
            View view = pending.get(i);
            if (chatFrameLayout.isInstance(view)) {
                state.frames.add(view);
            }

            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int child = 0; child < group.getChildCount(); child++) {
                    pending.add(group.getChildAt(child));
                }
            }
        }
    }

    /**
     * Sums getTop up to ancestor, giving the view's top in ancestor's coordinates without scroll
     * or translation. Returns 0 if ancestor is not above view, and clamps a negative sum to 0.
     * Example: a frame at top 40 in a parent at top 60 inside the host gives 100.
     */
    private static int localTop(View view, View ancestor) {
        int top = 0;
        View cursor = view;
        while (cursor != ancestor) {
            top += cursor.getTop();
            ViewParent parent = cursor.getParent();
            if (!(parent instanceof View)) {
                return 0;
            }

            cursor = (View) parent;
        }
        return Math.max(0, top);
    }

    /**
     * Breadth-first over views that are not GONE, visiting at most 180, keeping the tallest
     * measured view whose class name ends with ZdsActionBar and the tallest ending with
     * ChatInputBar.
     */
    private static int minimumContent(View frame) {
        int actionHeight = 0;
        int inputHeight = 0;
        ArrayList<View> pending = new ArrayList<>();
        pending.add(frame);
        for (int i = 0; i < pending.size() && i < 180; i++) {
            View view = pending.get(i);
            String name = view.getClass().getName();
            if (name.endsWith(".ZdsActionBar")) {
                actionHeight = Math.max(actionHeight, view.getMeasuredHeight());
            }
            if (name.endsWith(".ChatInputBar")) {
                inputHeight = Math.max(inputHeight, view.getMeasuredHeight());
            }

            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int child = 0; child < group.getChildCount(); child++) {
                    if (group.getChildAt(child).getVisibility() != View.GONE) {
                        pending.add(group.getChildAt(child));
                    }
                }
            }
        }

        // 96 dp in pixels; at density 3 this is 288, so bars of 160 and 140 give 300 and smaller
        // bars give 288.
        int minimumHeight = Math.round(96f * frame.getResources().getDisplayMetrics().density);
        return Math.max(minimumHeight, actionHeight + inputHeight);
    }

    /**
     * keyboardHeight goes into the metrics height field and visibleBottom into the rect bottom,
     * both in host pixels.
     */
    private record Geometry(int keyboardHeight, int visibleBottom) {
    }

    /**
     * Returns how much of the host the keyboard still covers after the host moved or resized since
     * the baseline. Example: baseline y 1000, height 800, occlusion 500 puts the keyboard top at
     * 1300; a host now at y 600 with height 800 ends at 1400, so 100 is returned, capped to the
     * host height and never negative.
     */
    private static int remainingOcclusion(
            int hostHeight, int hostY, int baselineHeight, int baselineY, int occlusion) {
        if (occlusion <= 0) return 0;
        long keyboardTop = baselineY + (long) baselineHeight - occlusion;
        return (int) Math.max(0L, Math.min(hostHeight, hostY + (long) hostHeight - keyboardTop));
    }

    /**
     * The visible bottom never rises above the content's minimum end, and the keyboard height fits
     * in the gap below the content minus the navigation inset. Example: host 1000, top 100,
     * content 300, occlusion 400, nav 50 gives available 900, visibleBottom max(400, 600) = 600,
     * gap 600 and keyboardHeight min(600, 350) = 350.
     */
    private static Geometry geometry(
            int hostHeight, int occupantTop, int contentHeight, int occlusion, int bottomInset) {
        int safeTop = Math.max(0, Math.min(occupantTop, hostHeight));
        int availableHeight = hostHeight - safeTop;
        int safeContent = Math.max(0, Math.min(contentHeight, availableHeight));
        int safeOcclusion = Math.max(0, occlusion);
        int visibleBottom = Math.max(safeTop + safeContent,
                Math.min(hostHeight, hostHeight - safeOcclusion));
        int measuredGap = Math.max(0, availableHeight - safeContent);
        int keyboardHeight = Math.max(0, Math.min(measuredGap, safeOcclusion - Math.max(0, bottomInset)));
        return new Geometry(keyboardHeight, visibleBottom);
    }

    /**
     * Starts a per-frame resync loop lasting at most 1500 ms; a wake while a loop is queued is
     * ignored and does not extend the deadline. lastIme starts at the IME bottom when the loop is
     * created.
     */
    private void wake(State state) {
        View host = state.host.get();
        if (host == null || !host.isAttachedToWindow() || state.wakeQueued) {
            return;
        }

        long epoch = state.epoch;
        long generation = state.wakeGeneration;
        state.wakeUntil = SystemClock.uptimeMillis() + 1500;
        state.wakeQueued = true;
        host.postOnAnimation(new Runnable() {
            int lastIme = state.imeBottom;
            int stableFrames;
            boolean sawChange;

            @Override
            public void run() {
                View currentHost = state.host.get();
                if (currentHost == null || !currentHost.isAttachedToWindow()
                        || state.epoch != epoch || state.wakeGeneration != generation
                        || states.get(currentHost) != state) {
                    state.wakeQueued = false;
                    return;
                }

                // Each frame asks for a new insets dispatch, samples root insets directly when no
                // animation is tracked, and queues a relayout, which is skipped if one is already
                // pending.
                currentHost.requestApplyInsets();
                if (state.animations.isEmpty()) {
                    sample(state, currentHost.getRootWindowInsets());
                }
                requestLayout(state);

                // Example: the IME goes 0 to 800 on the second frame, then three frames stay at
                // 800 with no animation, so the loop ends on the fifth frame.
                if (state.imeBottom != lastIme) {
                    sawChange = true;
                    lastIme = state.imeBottom;
                    stableFrames = 0;
                } else {
                    stableFrames++;
                }

                // Keep resyncing each frame until the IME value has changed and then stayed
                // the same for three frames without an animation, or until the deadline.
                if ((sawChange && state.animations.isEmpty() && stableFrames >= 3)
                        || SystemClock.uptimeMillis() >= state.wakeUntil) {
                    state.wakeQueued = false;
                } else {
                    currentHost.postOnAnimation(this);
                }
            }
        });
    }

    /**
     * The cast to T is erased, so the throwable is rethrown unchanged while the compiler treats it
     * as unchecked; returning RuntimeException lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Tracks IME animations in State and forwards every event to the wrapped callback when there
     * is one. Dispatch mode copies the wrapped callback's, or continues to the subtree when none,
     * so callbacks on child views still receive events.
     */
    private static final class Callback extends WindowInsetsAnimation.Callback {
        private final State state;
        private final WindowInsetsAnimation.Callback wrappedCallback;

        Callback(State state, WindowInsetsAnimation.Callback wrappedCallback) {
            super(wrappedCallback == null
                    ? WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
                    : wrappedCallback.getDispatchMode());
            this.state = state;
            this.wrappedCallback = wrappedCallback;
        }

        @Override
        public void onPrepare(WindowInsetsAnimation animation) {
            // On API 30 only, a tracked IME animation that has no onStart after 250 ms is removed
            // and, if it was the last, insets are resampled, so it cannot keep the other sample
            // sites blocked.
            if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
                state.animations.add(animation);
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                    // Drop an IME animation that has not started after a short delay and resample.
                    View host = state.host.get();
                    long epoch = state.epoch;
                    if (host != null) {
                        host.postDelayed(() -> {
                            View currentHost = state.host.get();
                            if (currentHost != null && state.epoch == epoch
                                    && states.get(currentHost) == state
                                    && !state.started.contains(animation)
                                    && state.animations.remove(animation)
                                    && state.animations.isEmpty()) {
                                sample(state, currentHost.getRootWindowInsets());
                            }
                        }, 250);
                    }
                }
            }
            if (wrappedCallback != null) {
                wrappedCallback.onPrepare(animation);
            }
        }

        @Override
        public WindowInsetsAnimation.Bounds onStart(
                WindowInsetsAnimation animation, WindowInsetsAnimation.Bounds bounds) {
            // Marking the animation started keeps the API 30 delayed check from removing it.
            if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
                state.started.add(animation);
            }
            return wrappedCallback == null ? bounds : wrappedCallback.onStart(animation, bounds);
        }

        @Override
        public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> animations) {
            // Adds any IME animation not seen in onPrepare, then samples the interpolated insets
            // on every frame; the result from the wrapped callback, or the input insets, is
            // returned.
            for (WindowInsetsAnimation animation : animations) {
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
                    state.animations.add(animation);
                }
            }
            sample(state, insets);
            return wrappedCallback == null ? insets : wrappedCallback.onProgress(insets, animations);
        }

        @Override
        public void onEnd(WindowInsetsAnimation animation) {
            if (wrappedCallback != null) {
                wrappedCallback.onEnd(animation);
            }
            state.animations.remove(animation);
            state.started.remove(animation);
            View host = state.host.get();
            if (state.animations.isEmpty() && host != null) {
                WindowInsets insets = host.getRootWindowInsets();
                sample(state, insets == null ? state.pending : insets);
            }
        }
    }
}
