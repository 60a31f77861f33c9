/*
 * Turns the host app's dark theme into an AMOLED black theme, behind a switch that it adds to the
 * app's theme settings screen. installHooks uses DexKit queries to find the app's theme
 * controller, its dark-mode getter, its theme-colour method and its theme-change notifiers, and
 * keeps them in static fields. It then hooks colour lookups in the app and in the Android
 * framework. Each hook first checks isAmoledActive, which needs both the stored preference and the
 * app's dark mode. Colours are replaced by attribute name, by colour-resource name, or by exact
 * ARGB value through SURFACE_COLOR_VALUES. Flipping the switch saves the preference and then fires
 * the app's theme-refresh paths so that screens redraw.
 */
package io.github.gartetra.zaloxposed.hooks.permanent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import io.github.gartetra.zaloxposed.hooks.BaseHook;
import io.github.gartetra.zaloxposed.utilities.CoreUtilityHelper;
import io.github.gartetra.zaloxposed.utilities.DexKitCache;
import io.github.gartetra.zaloxposed.utilities.S;
import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;

public class AmoledThemeHook extends BaseHook {

    /**
     * Intent action that notifyThemeChanged sends through the app's local broadcaster after the
     * switch is flipped.
     */
    private static final String THEME_CHANGED_ACTION = "com.zing.zalo.action.ACTION_THEME_CHANGED";
    private static final String AMOLED_PREFS = "zalo_xposed_amoled";
    private static final String AMOLED_ENABLED_KEY = "enabled";
    /**
     * Tag set on the injected switch row, so addToggleRow can tell that the row already exists and
     * does not add it a second time.
     */
    private static final String TOGGLE_TAG = "zalo_xposed_amoled_toggle";

    /**
     * Reflective handles filled by installHooks; each stays null when its DexKit lookup finds
     * nothing, and every caller checks for null before invoking.
     */
    private static Method darkModeMethod;
    private static Method refreshThemeMethod;
    private static Method publishEventMethod;
    private static Constructor<?> themeEventCtor;
    private static Method localBroadcasterInstance;
    private static Method localBroadcasterSend;

    /**
     * Preference state loaded lazily by ensurePrefs; amoledEnabled is the in-memory value that the
     * hooks read on every colour lookup.
     */
    private static SharedPreferences amoledPrefs;
    private static boolean prefsLoaded = false;
    private static boolean amoledEnabled = false;

    // Replacement colors: surfaces -> 0xFF000000; raised elements -> 0xFF0A0A0A; separators -> 0xFF343434.
    private static final int AMOLED_BLACK = 0xFF000000;
    private static final int AMOLED_RAISED = 0xFF0A0A0A;
    private static final int AMOLED_SEPARATOR = 0xFF343434;

    /**
     * Theme attribute entry names that amoledColor resolves to pure black, checked only when the
     * resource id's type is "attr".
     */
    private static final Set<String> BLACK_ATTRS = new HashSet<>(Set.of(
            "PrimaryBackgroundColor", "SecondaryBackgroundColor", "BottomNav", "TabBackgroundColor",
            "ChatBarBackgroundColor", "FooterBackgroundColor", "ProfilePrimaryBackgroundColor",
            "ProfileSecondaryBackgroundColor", "TimelinePrimaryBackgroundColor",
            "TimelineSecondaryBackgroundColor", "PopupBackgroundColor", "list_item_background",
            "HeaderStartColor", "HeaderEndColor", "ProfileBackgroundColor",
            "ProfileUserInfoBackgroundColor", "ProfileSectionPhotoPrimaryBackgroundColor",
            "StoryPrimaryBackgroundColor", "SearchBackgroundColor", "GalleryPickerViewBackgroundColor",
            "ChatFooterBackgroundNormal", "social_timeline_background_color_content_centric",
            "header_blue_container", "header_white_container", "layer_background", "layer_background_subtle",
            "bgCSC_Background", "CSCPrimaryBackground",
            "bottom_navigation_bg", "bottom_navigation_container"
    ));

    /**
     * Attribute names for raised surfaces such as containers and popovers, resolved to
     * AMOLED_RAISED.
     */
    private static final Set<String> RAISED_ATTRS = new HashSet<>(Set.of(
            "layer_container", "layer_container_selected",
            "popover_container", "popover_container_alt",
            "layer_background_pressed", "layer_background_selected", "layer_background_selected_alt",
            "CSCSecondaryBackground"
    ));

    /**
     * Attribute names for divider lines and pressed or selected item states, resolved to
     * AMOLED_SEPARATOR.
     */
    private static final Set<String> SEPARATOR_ATTRS = new HashSet<>(Set.of(
            "ItemSeparatorColor", "ItemSeparatorColorCall", "ItemBackgroundPress",
            "ItemBackgroundSelectedColor", "PopupBackgroundShadowColor", "FooterTopLineColor",
            "TabBottomLineColor", "ProfileLineColor", "HeaderFormBottomLineColor"
    ));

    /**
     * Names kept in their own set; amoledColor checks them last and gives them the raised colour.
     */
    private static final Set<String> BAR_ATTRS = new HashSet<>(Set.of(
            "hightlight_setting"
    ));

    /**
     * Colour-resource entry names, not attributes, that RemapGetColorNameBasedHooker answers with
     * black when Resources.getColor is called.
     */
    private static final Set<String> DARK_SURFACE_COLORS = new HashSet<>(Set.of(
            "Dark_PrimaryBackgroundColor", "Dark_SecondaryBackgroundColor", "Dark_BottomNav",
            "Dark_TabBackgroundColor", "Dark_ChatBarBackgroundColor", "Dark_FooterBackgroundColor",
            "Dark_ProfilePrimaryBackgroundColor", "Dark_ProfileSecondaryBackgroundColor",
            "Dark_TimelinePrimaryBackgroundColor", "Dark_TimelineSecondaryBackgroundColor",
            "Dark_PopupBackgroundColor", "Dark_HeaderStartColor", "Dark_HeaderEndColor",
            "Dark_StoryPrimaryBackgroundColor", "Dark_SearchBackgroundColor",
            "Dark_GalleryPickerViewBackgroundColor", "Dark_ChatFooterBackgroundNormal",
            "Dark_CSCPrimaryBackground"
    ));

    /**
     * Colour-resource names answered with AMOLED_SEPARATOR; the name-based hooker checks them
     * before DARK_SURFACE_COLORS.
     */
    private static final Set<String> DARK_SEPARATOR_COLORS = new HashSet<>(Set.of(
            "Dark_ItemSeparatorColor", "Dark_ItemSeparatorColorAlpha65", "Dark_ItemSeparatorColorCall",
            "Dark_PopupBackgroundShadowColor", "Dark_ItemBackgroundPress", "Dark_FooterTopLineColor",
            "Dark_TabBottomLineColor", "Dark_ProfileLineColor", "Dark_HeaderFormBottomLineColor"
    ));

    // Stock dark-theme color values and their AMOLED replacements.
    private static final Map<Integer, Integer> SURFACE_COLOR_VALUES = new HashMap<>();
    /**
     * Only used by the static initializer below to fill the value table.
     */
    private static void map(int from, int to) { SURFACE_COLOR_VALUES.put(from, to); }
    static {
        map(0xFF171717, AMOLED_BLACK);
        map(0xFF0D0D0D, AMOLED_BLACK);
        map(0xFF212121, AMOLED_BLACK);
        map(0xFF111111, AMOLED_BLACK);
        map(0xFF1A1A1A, AMOLED_BLACK);
        map(0xB8000000, AMOLED_RAISED);
        map(0xFF1C1C1C, AMOLED_BLACK);
        map(0xFF1C1C1D, AMOLED_BLACK);
        map(0xFF222222, AMOLED_BLACK);
        map(0xFF232323, AMOLED_BLACK);
        map(0xFF242424, AMOLED_BLACK);
        map(0xFF252627, AMOLED_BLACK);
        map(0xFF262626, AMOLED_BLACK);
        map(0xFF141415, AMOLED_BLACK);
        map(0xFF2E2E2E, AMOLED_RAISED);
        map(0xFF3D3D3D, AMOLED_RAISED);
        map(0xFF2F2F2F, AMOLED_RAISED);
        map(0xFF292D31, AMOLED_RAISED);
        map(0xFF333333, AMOLED_RAISED);
        map(0xFF383838, AMOLED_SEPARATOR);
        map(0xFF3A3A3A, AMOLED_SEPARATOR);
        map(0xFF444444, AMOLED_SEPARATOR);
    }
    /**
     * Matches exact ARGB values only: 0xFF171717 becomes 0xFF000000, but a colour one step away,
     * or the same RGB with a different alpha, returns null and callers keep the original.
     */
    private static Integer remap(int color) { return SURFACE_COLOR_VALUES.get(color); }

    /**
     * Attribute arrays recorded by ObtainStyledAttributesHooker for each TypedArray, so an index
     * passed to TypedArray.getColor can be turned back into an attribute id; an entry goes when its
     * array is recycled, and weak keys let it go once an array is no longer referenced.
     */
    private static final WeakHashMap<TypedArray, int[]> styledAttrs = new WeakHashMap<>();
    // Resolved attribute colors; -1 marks attributes that are not remapped.
    private static final Map<Integer, Integer> attrColorCache = new HashMap<>();

    /**
     * Never returns null; a failed lookup gives "?", which matches none of the name checks, so the
     * colour is then treated as an ordinary one.
     */
    private static String safeName(Resources res, int id) {
        try { return res.getResourceEntryName(id); } catch (Throwable t) { return "?"; }
    }

    /**
     * Substring match on the fully qualified class name; these views get the raised colour in the
     * setBackground hook.
     */
    private static boolean isContentBarView(String className) {
        if (className == null) return false;
        return className.contains("SettingItemNewView")
                || className.contains("ListItemSetting")
                || className.contains("ZinstantTabMeItem");
    }

    /**
     * Substring match, so any class whose name contains one of these words, in its package part or
     * its simple name, is forced to a black background.
     */
    private static boolean isNavBarView(String className) {
        if (className == null) return false;
        return className.contains("TabBar")
                || className.contains("NavigationBar")
                || className.contains("NavBar")
                || className.contains("BottomNav")
                || className.contains("ZiaTab");
    }

    /**
     * Chat bubble colours are left alone by every name-based path that calls this.
     */
    private static boolean keepOriginal(String name) {
        if (name == null) return false;
        return name.contains("BubbleChat") || name.contains("ChatBubble");
    }

    /**
     * A TypedArray index is a position in the attribute array that was passed to
     * obtainStyledAttributes, so attrs[index] gives the attribute id; it returns false when no
     * array was recorded or the index is out of range.
     */
    private static boolean keepOriginal(TypedArray ta, int index) {
        int[] attrs;
        synchronized (styledAttrs) {
            attrs = styledAttrs.get(ta);
        }
        if (attrs == null || index < 0 || index >= attrs.length) return false;
        return keepOriginal(safeName(ta.getResources(), attrs[index]));
    }

    /**
     * Same index lookup as keepOriginal, then the attribute is resolved through amoledColor; it
     * returns null when there is nothing recorded or the attribute is not remapped.
     */
    private static Integer namedColor(TypedArray ta, int index) {
        int[] attrs;
        synchronized (styledAttrs) {
            attrs = styledAttrs.get(ta);
        }
        if (attrs == null || index < 0 || index >= attrs.length) return null;
        return amoledColor(ta.getResources(), attrs[index]);
    }

    /**
     * Checked first by every colour hook, so when the switch is off or the app is in light mode
     * the original methods run unchanged.
     */
    private static boolean isAmoledActive() {
        return isAmoledEnabled() && isDark();
    }

    /**
     * Does nothing and retries on the next call until the app context exists; once loaded, the
     * file is not read again, and later changes go through setAmoledEnabled.
     */
    private static void ensurePrefs() {
        if (prefsLoaded) return;
        try {
            Context ctx = CoreUtilityHelper.GetAppContext();
            if (ctx != null) {
                amoledPrefs = ctx.getSharedPreferences(AMOLED_PREFS, Context.MODE_PRIVATE);
                amoledEnabled = amoledPrefs.getBoolean(AMOLED_ENABLED_KEY, false);
                prefsLoaded = true;
            }
        } catch (Throwable ignored) {}
    }

    private static boolean isAmoledEnabled() {
        ensurePrefs();
        // Reports false until the preferences have loaded, whatever the in-memory flag holds.
        return prefsLoaded && amoledEnabled;
    }

    /**
     * Updates the in-memory flag at once so the hooks react straight away; apply writes to disk
     * asynchronously.
     */
    private static void setAmoledEnabled(boolean enabled) {
        ensurePrefs();
        amoledEnabled = enabled;
        try {
            if (amoledPrefs != null) {
                amoledPrefs.edit().putBoolean(AMOLED_ENABLED_KEY, enabled).apply();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The app's dark-mode getter returns an int; any non-zero value counts as dark, and a missing
     * method or a failed call counts as light.
     */
    private static boolean isDark() {
        if (darkModeMethod == null) return false;
        try {
            Object result = darkModeMethod.invoke(null);
            return result instanceof Number && ((Number) result).intValue() != 0;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Example: for an attr id whose entry name is PrimaryBackgroundColor, the result is 0xFF000000
     * and is cached; an id of type "color", or an attr not in any set, caches -1 and returns null;
     * an id of 0 returns null without touching the cache.
     */
    private static Integer amoledColor(Resources res, int id) {
        if (id == 0) return null;
        synchronized (attrColorCache) {
            Integer cached = attrColorCache.get(id);
            // Using -1 as the "not remapped" marker works because none of the three output colours
            // is 0xFFFFFFFF, the ARGB value that -1 stands for.
            if (cached != null) return cached == -1 ? null : cached;
        }
        Integer out = null;
        try {
            if ("attr".equals(res.getResourceTypeName(id))) {
                String name = res.getResourceEntryName(id);
                if (BLACK_ATTRS.contains(name)) out = AMOLED_BLACK;
                else if (RAISED_ATTRS.contains(name)) out = AMOLED_RAISED;
                else if (SEPARATOR_ATTRS.contains(name)) out = AMOLED_SEPARATOR;
                else if (BAR_ATTRS.contains(name)) out = AMOLED_RAISED;
            }
        } catch (Throwable ignored) {}
        synchronized (attrColorCache) {
            attrColorCache.put(id, out != null ? out : -1);
        }
        return out;
    }

    /**
     * Reads the list's colour and state arrays through the hidden getColors and getStates methods.
     * It builds a new ColorStateList only when at least one colour is in SURFACE_COLOR_VALUES, and
     * any reflection failure returns the input list unchanged.
     */
    @SuppressWarnings("DiscouragedPrivateApi")
    private static ColorStateList remapColorStateList(ColorStateList csl) {
        try {
            if (cslGetColors == null) {
                cslGetColors = ColorStateList.class.getDeclaredMethod("getColors");
                cslGetStates = ColorStateList.class.getDeclaredMethod("getStates");
                cslGetColors.setAccessible(true);
                cslGetStates.setAccessible(true);
            }
            // The colour array is cloned so that the original list, which may be shared, is not
            // changed.
            int[] colors = ((int[]) cslGetColors.invoke(csl)).clone();
            boolean changed = false;
            for (int i = 0; i < colors.length; i++) {
                Integer c = remap(colors[i]);
                if (c != null) { colors[i] = c; changed = true; }
            }
            if (changed) {
                return new ColorStateList((int[][]) cslGetStates.invoke(csl), colors);
            }
        } catch (Throwable ignored) {}
        return csl;
    }

    private static Method cslGetColors;
    private static Method cslGetStates;

    /**
     * Tries three independent refresh paths: the app's refresh method, a theme-changed event, and
     * a local broadcast. Each runs only if its handles were found, and a failure in one does not
     * stop the others.
     */
    private static void notifyThemeChanged(Context context) {
        if (refreshThemeMethod != null) {
            try { refreshThemeMethod.invoke(null, context.getApplicationContext(), 14); } catch (Throwable ignored) {}
        }
        if (themeEventCtor != null && publishEventMethod != null) {
            try {
                // Old and new theme values are both the current mode, since the light/dark mode
                // itself does not change, only the AMOLED colours.
                int current = isDark() ? 1 : 0;
                Object event = themeEventCtor.newInstance(current, current);
                publishEventMethod.invoke(null, event);
            } catch (Throwable ignored) {}
        }
        if (localBroadcasterInstance != null && localBroadcasterSend != null) {
            try {
                Object lbm = localBroadcasterInstance.invoke(null, context.getApplicationContext());
                localBroadcasterSend.invoke(lbm, new Intent(THEME_CHANGED_ACTION));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Adds a copy of the settings row found by the id "itemChangeFont" as the AMOLED switch,
     * directly above that row, styled to match it. Every check returns quietly if a view or
     * resource is missing.
     */
    @SuppressLint("DiscouragedApi") @SuppressWarnings("ResourceType")
    private static void addToggleRow(LinearLayout root) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (root == null || root.findViewWithTag(TOGGLE_TAG) != null) return;
        Resources res = root.getResources();
        int toggleId = res.getIdentifier("itemChangeFont", "id", "com.zing.zalo");
        View anchor = toggleId == 0 ? null : root.findViewById(toggleId);
        if (anchor == null) return;
        ViewParent parent = anchor.getParent();
        if (!(parent instanceof ViewGroup)) return;
        Context ctx = root.getContext();
        // The layout is inflated into a throwaway container only to get a fresh instance of the
        // row class with its own view tree.
        LinearLayout tmp = new LinearLayout(ctx);
        int layoutId = res.getIdentifier("setting_theme_v2_view", "layout", "com.zing.zalo");
        if (layoutId == 0) return;
        LayoutInflater.from(ctx).inflate(layoutId, tmp, true);
        View row = tmp.findViewById(toggleId);
        if (row == null) return;
        // A view can have only one parent, so the row must be detached from the temporary
        // container before it can be added to the real one.
        tmp.removeView(row);
        row.setTag(TOGGLE_TAG);
        ViewGroup.LayoutParams lp = anchor.getLayoutParams();
        if (lp == null) lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The anchor's params are copied through their own class's copy constructor, so their type
        // still suits the parent and the anchor's object is not shared.
        row.setLayoutParams(lp.getClass().getConstructor(ViewGroup.LayoutParams.class).newInstance(lp));
        row.setPadding(anchor.getPaddingLeft(), anchor.getPaddingTop(),
                anchor.getPaddingRight(), anchor.getPaddingBottom());
        Drawable bg = anchor.getBackground();
        if (bg != null && bg.getConstantState() != null) {
            // A new drawable from the constant state, then mutate, stops later state changes on
            // one row's background from showing on the other.
            row.setBackground(bg.getConstantState().newDrawable().mutate());
        }
        // The row's API is reached by reflection on its runtime class, so a missing method throws;
        // the caller in installHooks swallows that.
        row.getClass().getMethod("setTitle", CharSequence.class).invoke(row, S.tr("amoledTheme"));
        row.getClass().getMethod("setShowChevronRight", boolean.class).invoke(row, false);
        row.getClass().getMethod("setSwitch", boolean.class).invoke(row, isAmoledEnabled());
        row.getClass().getMethod("setCheckedChangeListener", CompoundButton.OnCheckedChangeListener.class)
                .invoke(row, (CompoundButton.OnCheckedChangeListener) (v, desired) -> {
                    // Ignores callbacks that repeat the current value, so setting the initial
                    // switch state does not trigger a refresh.
                    if (desired == isAmoledEnabled()) return;
                    setAmoledEnabled(desired);
                    notifyThemeChanged(ctx);
                });
        ViewGroup vg = (ViewGroup) parent;
        // Inserting at the anchor's index pushes the anchor down, so the new row appears just
        // above it; max keeps the index from going below 0.
        vg.addView(row, Math.max(vg.indexOfChild(anchor), 0));
    }

    /**
     * Each lookup passes a cache key and a DexKit query. If the theme controller, its dark-mode
     * getter or its colour method is not found, installation stops early and, depending on where
     * it stops, none or only some of the hooks are installed.
     */
    @Override
    public void installHooks() throws NoSuchMethodException {
        // The theme controller is the public abstract class that uses the string
        // "SAVE_SETTING_THEME_SELECTED_POSITION" and has a static void (int, int, ArrayList,
        // boolean) method that reads SDK_INT and Configuration.uiMode.
        Class<?> themeControllerClass = DexKitCache.GetClass("AmoledTheme_ThemeController", () ->
                bridge.findClass(FindClass.create().matcher(ClassMatcher.create().modifiers(Modifier.PUBLIC | Modifier.ABSTRACT).addUsingString("SAVE_SETTING_THEME_SELECTED_POSITION", StringMatchType.Equals).addMethod(MethodMatcher.create().modifiers(Modifier.PUBLIC | Modifier.FINAL | Modifier.STATIC).returnType("void").paramCount(4).paramTypes(int.class, int.class, ArrayList.class, boolean.class).addUsingField("Landroid/os/Build$VERSION;->SDK_INT:I").addUsingField("Landroid/content/res/Configuration;->uiMode:I").addInvoke("Lcom/zing/zalocore/CoreUtility;->getAppContext()Landroid/content/Context;").addInvoke("Landroid/content/Context;->getResources()Landroid/content/res/Resources;")))), classLoader);
        if (themeControllerClass == null) return;
        // The dark-mode getter is the controller's public static final int method with no
        // parameters.
        darkModeMethod = DexKitCache.GetMethod("AmoledTheme_IsDark", () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create().declaredClass(themeControllerClass).modifiers(Modifier.PUBLIC | Modifier.FINAL | Modifier.STATIC).returnType("int").paramCount(0))), classLoader);
        if (darkModeMethod == null) return;
        // The refresh method is any static void (Context, int) method that calls a four-argument
        // method of the controller; it is optional.
        refreshThemeMethod = DexKitCache.GetMethod("AmoledTheme_RefreshTheme", () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create().modifiers(Modifier.PUBLIC | Modifier.STATIC).returnType("void").paramCount(2).paramTypes(Context.class, int.class).addInvoke(MethodMatcher.create().declaredClass(themeControllerClass).paramCount(4)))), classLoader);
        Class<?> themeEventClass = DexKitCache.GetClass("AmoledTheme_ThemeChangedEvent", () -> bridge.findClass(FindClass.create().matcher(ClassMatcher.create().addUsingString("ThemeChanged(oldTheme=", StringMatchType.Equals))), classLoader);
        if (themeEventClass != null) {
            // getConstructor throws NoSuchMethodException, which installHooks declares, if the
            // event class has no public (int, int) constructor.
            themeEventCtor = themeEventClass.getConstructor(int.class, int.class);
            // The publisher is a static void method taking the event's superclass and calling a
            // SharedFlowImpl method that returns boolean.
            publishEventMethod = DexKitCache.GetMethod("AmoledTheme_PublishThemeEvent", () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create().modifiers(Modifier.PUBLIC | Modifier.STATIC).returnType("void").paramCount(1).paramTypes(themeEventClass.getSuperclass()).addInvoke(MethodMatcher.create().declaredClass("kotlinx.coroutines.flow.SharedFlowImpl").modifiers(Modifier.PUBLIC | Modifier.FINAL).returnType("boolean").paramCount(1)))), classLoader);
        }
        Class<?> lbmClass = DexKitCache.GetClass("AmoledTheme_LocalBroadcaster", () -> bridge.findClass(FindClass.create().matcher(ClassMatcher.create().modifiers(Modifier.PUBLIC | Modifier.FINAL).addUsingString("LocalBroadcastManager", StringMatchType.Equals).addMethod(MethodMatcher.create().modifiers(Modifier.PUBLIC | Modifier.STATIC).paramCount(1).paramTypes(Context.class)).addMethod(MethodMatcher.create().modifiers(Modifier.PUBLIC).paramCount(1).paramTypes(Intent.class).returnType("void")))), classLoader);
        if (lbmClass != null) {
            localBroadcasterInstance = DexKitCache.GetMethod("AmoledTheme_LocalBroadcaster_GetInstance", () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create().declaredClass(lbmClass).modifiers(Modifier.PUBLIC | Modifier.STATIC).paramCount(1).paramTypes(Context.class).addInvoke("Landroid/content/Context;->getApplicationContext()Landroid/content/Context;"))), classLoader);
            localBroadcasterSend = DexKitCache.GetMethod("AmoledTheme_LocalBroadcaster_Send", () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create().declaredClass(lbmClass).modifiers(Modifier.PUBLIC).paramCount(1).paramTypes(Intent.class).returnType("void").addInvoke("Landroid/content/Intent;->resolveTypeIfNeeded(Landroid/content/ContentResolver;)Ljava/lang/String;").addInvoke("Landroid/os/Handler;->sendEmptyMessage(I)Z"))), classLoader);
        }
        // The controller's static int (Context, int) method, which the hook below treats as taking
        // a resource id and returning a themed colour.
        Method themeMethod = DexKitCache.GetMethod("AmoledTheme_ThemedColor", () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create().declaredClass(themeControllerClass).modifiers(Modifier.PUBLIC | Modifier.FINAL | Modifier.STATIC).returnType("int").paramCount(2).paramTypes(Context.class, int.class))), classLoader);
        if (themeMethod == null) return;
        // Order of checks: chat-bubble names keep their colour, remapped attribute names replace
        // the result without calling the original, and otherwise the original colour is remapped
        // by value.
        doHook(themeMethod, chain -> {
            if (!isAmoledActive()) return chain.proceed();
            Resources res = ((Context) chain.getArg(0)).getResources();
            int id = (int) chain.getArg(1);
            if (keepOriginal(safeName(res, id))) return chain.proceed();
            Integer amoled = amoledColor(res, id);
            if (amoled != null) return amoled;
            Object c = chain.proceed();
            if (c instanceof Integer) {
                Integer m = remap((Integer) c);
                if (m != null) return m;
            }
            return c;
        });
        // Attribute names come from styledAttrs, which is filled only when the
        // obtainStyledAttributes hooks further down are installed; without them only the value
        // remap applies.
        doHook(TypedArray.class.getMethod("getColor", int.class, int.class), chain -> {
            if (!isAmoledActive()) return chain.proceed();
            TypedArray ta = (TypedArray) chain.getThisObject();
            int index = (int) chain.getArg(0);
            if (keepOriginal(ta, index)) return chain.proceed();
            Integer amoled = namedColor(ta, index);
            if (amoled != null) return amoled;
            Object c = chain.proceed();
            if (c instanceof Integer) {
                Integer m = remap((Integer) c);
                if (m != null) return m;
            }
            return c;
        });
        // Runs the original first and remaps only the colour values inside the returned list.
        doHook(TypedArray.class.getMethod("getColorStateList", int.class), chain -> {
            Object csl = chain.proceed();
            if (isAmoledActive() && csl instanceof ColorStateList) return remapColorStateList((ColorStateList) csl);
            return csl;
        });
        // Navigation-bar classes get black whatever colour is passed; other views get their
        // argument remapped by value or passed through unchanged.
        doHook(View.class.getMethod("setBackgroundColor", int.class), chain -> {
            if (!isAmoledActive()) return chain.proceed();
            View v = (View) chain.getThisObject();
            String name = v.getClass().getName();
            if (isNavBarView(name)) {
                return chain.proceed(new Object[]{AMOLED_BLACK});
            }
            Integer amoled = remap((Integer) chain.getArg(0));
            if (amoled == null) return chain.proceed();
            return chain.proceed(new Object[]{amoled});
        });
        // Lets the original set the background first, then overrides it by class name or drawable
        // type. The override goes through setBackgroundColor, so it also passes through the hook
        // above.
        doHook(View.class.getMethod("setBackground", Drawable.class), chain -> {
            Object out = chain.proceed();
            if (!isAmoledActive()) return out;
            View v = (View) chain.getThisObject();
            String name = v.getClass().getName();
            Drawable bg = (Drawable) chain.getArg(0);
            if (isNavBarView(name)) {
                v.setBackgroundColor(AMOLED_BLACK);
            } else if (isContentBarView(name)) {
                v.setBackgroundColor(AMOLED_RAISED);
            } else if (bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == 0xB8000000) {
                v.setBackgroundColor(AMOLED_RAISED);
            } else if (name.endsWith("RobotoTextView") && (bg instanceof StateListDrawable || bg instanceof GradientDrawable)) {
                v.setBackgroundColor(AMOLED_RAISED);
            }
            return out;
        });
        doHook(View.class.getMethod("setBackgroundResource", int.class), chain -> {
            if (!isAmoledActive()) return chain.proceed();
            View v = (View) chain.getThisObject();
            String name = v.getClass().getName();
            int id = (int) chain.getArg(0);
            // The name is resolved before the original runs; id 0 clears the background and is
            // given the placeholder "0" so no lookup is done for it.
            String resName = id == 0 ? "0" : safeName(v.getResources(), id);
            Object out = chain.proceed();
            if (isNavBarView(name) || resName.contains("nav_bar") || resName.contains("bottom_navigation")) {
                v.setBackgroundColor(AMOLED_BLACK);
            }
            return out;
        });
        // For remapped attributes the theme is not consulted at all: outValue gets an ARGB8 colour
        // and true is returned, so callers see a plain colour in place of whatever the theme
        // defines. Its other fields are left as they were.
        doHook(Resources.Theme.class.getMethod("resolveAttribute", int.class, TypedValue.class, boolean.class), chain -> {
            if (!isAmoledActive()) return chain.proceed();
            Resources res = ((Resources.Theme) chain.getThisObject()).getResources();
            Integer amoled = amoledColor(res, (int) chain.getArg(0));
            if (amoled == null) return chain.proceed();
            TypedValue outValue = (TypedValue) chain.getArg(1);
            outValue.type = TypedValue.TYPE_INT_COLOR_ARGB8;
            outValue.data = amoled;
            return true;
        });
        // The settings screen's inflate method. The switch row, and every hook below, is installed
        // only when this method is found.
        Method settingThemeInflate = DexKitCache.GetMethod("AmoledTheme_SettingThemeInflate", () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create().declaredClass("com.zing.zalo.ui.settings.SettingThemeV2View").modifiers(Modifier.PUBLIC | Modifier.FINAL).returnType("android.view.View").paramCount(3).paramTypes("android.view.LayoutInflater", "android.widget.LinearLayout", "android.os.Bundle"))), classLoader);
        if (settingThemeInflate != null) {
            // The row is added after the screen's own inflation has filled the LinearLayout passed
            // as argument 1.
            doHook(settingThemeInflate, 10, chain -> { Object result = chain.proceed(); try { addToggleRow((LinearLayout) chain.getArg(1)); } catch (Throwable ignored) {} return result; });
            RemapGetColorNameBasedHooker colorHooker = new RemapGetColorNameBasedHooker();
            // One name-based hooker serves both getColor overloads, since both take the resource
            // id as argument 0.
            doHook(Resources.class.getMethod("getColor", int.class), colorHooker);
            doHook(Resources.class.getMethod("getColor", int.class, Resources.Theme.class), colorHooker);
            // The argument index tells the hooker where the int[] of attributes is in each
            // overload: first in (int[]), second in (int, int[]).
            ObtainStyledAttributesHooker attrHooker0 = new ObtainStyledAttributesHooker(0);
            doHook(Resources.Theme.class.getMethod("obtainStyledAttributes", int[].class), attrHooker0);
            ObtainStyledAttributesHooker attrHooker1 = new ObtainStyledAttributesHooker(1);
            doHook(Resources.Theme.class.getMethod("obtainStyledAttributes", int.class, int[].class), attrHooker1);
            // A recycled array goes back to the pool and may next come from an overload that is
            // not hooked, so its recorded attributes are dropped.
            doHook(TypedArray.class.getMethod("recycle"), chain -> {
                synchronized (styledAttrs) { styledAttrs.remove(chain.getThisObject()); }
                return chain.proceed();
            });
            // Remaps the colour argument by value before it reaches a drawable, for both setColor
            // methods and the ColorDrawable(int) constructor.
            RemapColorArgumentHooker drawableHooker = new RemapColorArgumentHooker();
            doHook(GradientDrawable.class.getMethod("setColor", int.class), drawableHooker);
            doHook(ColorDrawable.class.getMethod("setColor", int.class), drawableHooker);
            doHook(ColorDrawable.class.getConstructor(int.class), drawableHooker);
        }
    }

    /**
     * Records the attribute array of every TypedArray it returns, whatever the theme setting. put
     * replaces any earlier entry, so an array instance that is reused is re-registered with its
     * newest attributes.
     */
    private static class ObtainStyledAttributesHooker implements XposedInterface.Hooker {
        private final int argIndex;
        private ObtainStyledAttributesHooker(int argIndex) { this.argIndex = argIndex; }
        @Override
        public Object intercept(XposedInterface.Chain chain) {
            TypedArray ta = (TypedArray) chain.proceed();
            if (ta != null) {
                synchronized (styledAttrs) { styledAttrs.put(ta, (int[]) chain.getArg(argIndex)); }
            }
            return ta;
        }
    }

    /**
     * Replaces argument 0 when its exact value is in SURFACE_COLOR_VALUES; any other value reaches
     * the original unchanged.
     */
    private static class RemapColorArgumentHooker implements XposedInterface.Hooker {
        @Override
        public Object intercept(XposedInterface.Chain chain) {
            if (!isAmoledActive()) return chain.proceed();
            Integer color = remap((Integer) chain.getArg(0));
            if (color == null) return chain.proceed();
            return chain.proceed(new Object[]{color});
        }
    }

    /**
     * Matches colour-resource entry names, not values. An unknown id or other lookup failure falls
     * through to the original call.
     */
    private static class RemapGetColorNameBasedHooker implements XposedInterface.Hooker {
        @Override
        public Object intercept(XposedInterface.Chain chain) {
            if (!isAmoledActive()) return chain.proceed();
            try {
                Resources res = (Resources) chain.getThisObject();
                String name = res.getResourceEntryName((Integer) chain.getArg(0));
                if (keepOriginal(name)) return chain.proceed();
                // This highlight colour has its own raised replacement, separate from the other
                // surface and separator names.
                if ("Dark_hightlight_setting".equals(name)) return AMOLED_RAISED;
                if (DARK_SEPARATOR_COLORS.contains(name)) return AMOLED_SEPARATOR;
                if (DARK_SURFACE_COLORS.contains(name)) return AMOLED_BLACK;
            } catch (Throwable ignored) {}
            return chain.proceed();
        }
    }
}
