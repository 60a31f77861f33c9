/*
 * Shows a single-choice list as a modal bottom sheet over the current Activity, using the host
 * app's own sheet widget reached only through reflection. Init resolves the sheet class and its
 * setters, and build calls it lazily when needed, so Show also works without an earlier Init. Show
 * finds the Activity behind a context. build then fills a new sheet with a title, one row per
 * selection and a navigation-bar spacer, and attaches it with a scrim as an overlay on the decor
 * view. The static activeOverlay field allows one sheet at a time, and dismiss animates the sheet
 * away before detaching the overlay after a fixed delay.
 */
package io.github.gartetra.zaloxposed.hooks.custommenu;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.github.gartetra.zaloxposed.settingsmenu.ListSelectionSettingFeature;
import io.github.gartetra.zaloxposed.utilities.Logger;
import io.github.gartetra.zaloxposed.utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Reflection-only helper for Zalo's native bottom sheet.
 * It intentionally does not import any Zalo class.
 */
public final class BottomSheetListSelectionHelper {

    /**
     * Time in milliseconds between starting the minimize animation in dismiss and detaching the
     * overlay from the decor view.
     */
    private static final int DISMISS_ANIM_MS = 250;

    /**
     * Reflection handles assigned by Init; build treats a non-null sheetClass as meaning the
     * setter methods are ready too.
     */
    private static Class<?> sheetClass;
    private static Method setMaxTranslationY;
    private static Method setMinTranslationY;
    private static Method setMinimizedWithAnimation;
    private static Method setEnableScrollY;
    private static Method setEnableToggleWhenClickNoConsume;
    /**
     * Overlay currently attached to the decor view. While it has a parent, build refuses to open a
     * second sheet.
     */
    private static FrameLayout activeOverlay;
    /**
     * Container that receives the rows of the most recently built sheet; the posted height
     * measurement in build reads it as well.
     */
    private static ViewGroup container;

    private BottomSheetListSelectionHelper() { }

    /**
     * Classes are loaded with initialize=false so their static initializers don't run here. A
     * missing class or method throws, and Show logs it instead of opening the sheet.
     */
    public static void Init(ClassLoader cl) throws ClassNotFoundException, NoSuchMethodException {
        sheetClass = Class.forName("com.zing.zalo.ui.widget.BottomSheetLayoutNestedParent", false, cl);
        Class<?> sheetLayoutClass = Class.forName("com.zing.zalo.ui.widget.BottomSheetLayout", false, cl);

        // The setters come from BottomSheetLayout but are invoked on a sheetClass instance, so
        // that instance must be a BottomSheetLayout for invoke to accept it.
        setMaxTranslationY = sheetLayoutClass.getMethod("setMaxTranslationY", float.class);
        setMinTranslationY = sheetLayoutClass.getMethod("setMinTranslationY", float.class);
        setMinimizedWithAnimation = sheetLayoutClass.getMethod("setMinimizedWithAnimation", boolean.class);
        setEnableScrollY = sheetLayoutClass.getMethod("setEnableScrollY", boolean.class);
        setEnableToggleWhenClickNoConsume = sheetLayoutClass.getMethod("setEnableToggleWHenClickNoConsume", boolean.class);
    }

    /**
     * Failures are logged rather than thrown, so callers get no signal when the sheet could not be
     * shown.
     */
    public static void Show(Context ctx, ListSelectionSettingFeature feature, Runnable afterSelectionChanged) {
        Activity activity = findActivity(ctx);
        if (activity == null) {
            Logger.e("No live Activity");
            return;
        }

        try {
            build(activity, feature, afterSelectionChanged);
        } catch (Throwable t) {
            Logger.e(t);
        }
    }

    private static void build(Activity activity, ListSelectionSettingFeature feature, Runnable afterSelectionChanged)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Ignores the call while an earlier overlay is still attached; after dismiss detaches it,
        // getParent returns null and a new sheet may open.
        if (activeOverlay != null && activeOverlay.getParent() != null) return;

        if (sheetClass == null) Init(Utils.GetClassLoader());

        // The sheet is built with the Activity itself so inflation and theming use that Activity's
        // resources.
        ViewGroup sheet = (ViewGroup) sheetClass.getConstructor(Context.class).newInstance(activity);

        // Inflate Zalo's bottom_sheet_layout into the sheet.
        int layoutId = activity.getResources().getIdentifier("bottom_sheet_layout", "layout", "com.zing.zalo");
        // getIdentifier returns 0 for an unknown name; in that case nothing is inflated and the
        // fallback container below is used.
        if (layoutId != 0) LayoutInflater.from(activity).inflate(layoutId, sheet, true);

        int containerId = activity.getResources().getIdentifier("bottom_sheet_container", "id", "com.zing.zalo");
        container = containerId != 0 ? sheet.findViewById(containerId) : null;
        // When the host layout or its container id is absent, a full-size vertical LinearLayout
        // takes its place so the rows still have a parent.
        if (container == null) {
            LinearLayout fallback = new LinearLayout(activity);
            fallback.setOrientation(LinearLayout.VERTICAL);
            sheet.addView(fallback, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            container = fallback;
        }

        FrameLayout overlay = new FrameLayout(activity);

        View scrim = new View(activity);
        // Semi-transparent black backdrop behind the sheet that also catches taps outside it (see
        // the listener set later).
        scrim.setBackgroundColor(0x99000000);
        overlay.addView(scrim, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Programmatic title.
        TextView title = new TextView(activity);
        title.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        title.setText(feature.getTitle());
        title.setTextSize(16f);
        title.setGravity(Gravity.CENTER);
        // dp truncates, so at density 2.625 16dp gives 42px and 12dp gives 31px.
        int pad = dp(activity, 16);
        title.setPadding(pad, dp(activity, 12), pad, dp(activity, 8));
        if (SettingViewsDefacerBase.textColor != null) title.setTextColor(SettingViewsDefacerBase.textColor);
        // With an inflated layout the title goes at index 1, leaving the first inflated child
        // above it. An empty fallback container takes it at index 0.
        container.addView(title, container.getChildCount() > 0 ? 1 : 0);

        // Read once. The row whose index matches gets the tick, and an out-of-range value leaves
        // every row unticked.
        int selectedIndex = feature.getSelectedIndex();
        List<ListSelectionSettingFeature.Selection> choices = feature.getSelections();
        for (int i = 0; i < choices.size(); i++) {
            int index = i;
            RelativeLayout row = ListItemSettingHelper.CreateNew(activity);
            ListItemSettingHelper.SetTitle(row, choices.get(i).getTitle());
            ListItemSettingHelper.SetShowChevronRight(row, false);
            ListItemSettingHelper.SetTick(row, index == selectedIndex);
            // Selection is stored first, then the callback runs, then the sheet closes, so the
            // callback already sees the new choice.
            ListItemSettingHelper.SetOnClickListener(row, v -> {
                feature.select(index);
                if (afterSelectionChanged != null) afterSelectionChanged.run();
                dismiss(sheet, overlay);
            });
            container.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        View navSpacer = new View(activity);
        // Spacer height is the bottom system inset plus 8dp, which keeps the last row clear of the
        // navigation bar; for example, a 126px inset at density 3 gives 150px.
        navSpacer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, androidNavBarHeight(activity) + dp(activity, 8)));
        container.addView(navSpacer);

        // Added after the scrim, so the sheet draws on top and gets touches first.
        overlay.addView(sheet, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        scrim.setOnClickListener(v -> dismiss(sheet, overlay));
        // The overlay must be focusable and, after it is attached, request focus; otherwise its
        // key listener never receives BACK.
        overlay.setFocusable(true);
        overlay.setFocusableInTouchMode(true);
        overlay.setOnKeyListener((v, keyCode, event) -> {
            // Acting only on ACTION_UP means one press dismisses once, instead of once on down and
            // again on up.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dismiss(sheet, overlay);
                return true;
            }
            return false;
        });

        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activeOverlay = overlay;
        overlay.requestFocus();

        // Setting both translation limits and the current translation to the screen height parks
        // the sheet fully below the screen. Scrolling and click toggling are turned off so the
        // user can't drag it. If a setter fails, the overlay is detached again so its scrim doesn't
        // block the Activity.
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        try {
            setEnableScrollY.invoke(sheet, false);
            setEnableToggleWhenClickNoConsume.invoke(sheet, false);
            setMaxTranslationY.invoke(sheet, (float) screenHeight);
            setMinTranslationY.invoke(sheet, (float) screenHeight);
        } catch (Throwable t) {
            ((ViewGroup) activity.getWindow().getDecorView()).removeView(overlay);
            activeOverlay = null;
            throw t;
        }
        sheet.setTranslationY(screenHeight);

        // Posted so it runs after a layout pass, once children have measured heights. With a
        // 2400px screen and 900px of content, the min translation becomes 1500. If nothing
        // measured, 60% is used (1440px, giving 960). Math.max stops content taller than the
        // screen from producing a negative value.
        overlay.post(() -> {
            try {
                int totalHeight = 0;
                for (int i = 0; i < container.getChildCount(); i++) {
                    totalHeight += container.getChildAt(i).getMeasuredHeight();
                }
                if (totalHeight <= 0) totalHeight = (int) (screenHeight * 0.6f);
                setMinTranslationY.invoke(sheet, (float) Math.max(0, screenHeight - totalHeight));
                // Invoked with false here and with true in dismiss; that pair opens and closes the
                // sheet.
                setMinimizedWithAnimation.invoke(sheet, false);
            } catch (Throwable t) {
                Logger.e(t);
            }
        });
    }

    /**
     * A second call for the same overlay, such as a double tap on the scrim, finds no parent and
     * removes nothing. activeOverlay is cleared only if it still refers to this overlay.
     */
    private static void dismiss(ViewGroup sheet, FrameLayout overlay) {
        try {
            setMinimizedWithAnimation.invoke(sheet, true);
            sheet.postDelayed(() -> {
                ViewGroup parent = (ViewGroup) overlay.getParent();
                if (parent != null) parent.removeView(overlay);
                if (activeOverlay == overlay) activeOverlay = null;
            }, DISMISS_ANIM_MS);
        } catch (Throwable t) {
            Logger.e(t);
            // Without the animation the overlay is detached at once, so it never stays attached.
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) parent.removeView(overlay);
            if (activeOverlay == overlay) activeOverlay = null;
        }
    }

    /**
     * Returns 0 when the root insets are null or the bottom system-window inset is not positive.
     */
    private static int androidNavBarHeight(Activity a) {
        WindowInsets insets = a.getWindow().getDecorView().getRootWindowInsets();
        if (insets != null) {
            int bottom = insets.getSystemWindowInsetBottom();
            if (bottom > 0) return bottom;
        }
        return 0;
    }

    private static int dp(Context ctx, int value) {
        return (int) (value * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity. It stops on a self-referencing
     * base or on a context that is not a wrapper, returning null, for example for an application
     * context.
     */
    private static Activity findActivity(Context c) {
        for (Context cur = c; cur instanceof ContextWrapper; ) {
            if (cur instanceof Activity) return (Activity) cur;
            Context base = ((ContextWrapper) cur).getBaseContext();
            if (base == cur) break;
            cur = base;
        }
        return null;
    }
}
