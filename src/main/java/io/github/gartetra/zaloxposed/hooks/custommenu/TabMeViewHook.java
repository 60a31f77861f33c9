/*
 * Adds a module-settings entry to the menu list that TabMeView builds, and opens the host's
 * SettingV2View when that entry is clicked. installHooks first uses DexKit to find the action-bar
 * view class, its activity-host field and a three-argument open-view method on that host's type,
 * and it hooks nothing unless all three are found. It then forces the full-ZInstant check to false
 * and inserts the custom item into the built list. It also intercepts clicks on that item to open
 * the settings view, and skips the privacy-settings server fetch while either flag in
 * ZaloXposedSettingsMenu is true.
 */
package io.github.gartetra.zaloxposed.hooks.custommenu;

import android.os.Bundle;

import io.github.gartetra.zaloxposed.MorpheConstants;
import io.github.gartetra.zaloxposed.hooks.BaseHook;
import io.github.gartetra.zaloxposed.hooks.ResourceHook;
import io.github.gartetra.zaloxposed.settingsmenu.SettingItemID;
import io.github.gartetra.zaloxposed.utilities.DexKitCache;
import io.github.gartetra.zaloxposed.utilities.Logger;
import io.github.gartetra.zaloxposed.utilities.S;
import io.github.gartetra.zaloxposed.utilities.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindField;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.FieldMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;

public class TabMeViewHook extends BaseHook {
    /**
     * The same id is passed to ResourceHook.map and to CreateNew as the new item's icon, so both
     * calls refer to one value.
     */
    private static final int CUSTOM_DRAWABLE_ID = -239491;
    /**
     * Stored as the injected item's tracking value; the click hook compares each clicked item's
     * tracking value against it to tell this item from the host's own entries.
     */
    private static final String CUSTOM_ITEM_MARKER = "zalo_xposed_settings";

    /**
     * Static so that the hook lambdas can read it later. It is read on the TabMeView instance
     * found in the click handler to get the object that opens views.
     */
    private static Field activityHost;
    /**
     * Declared on activityHost's type and taking (Class, Bundle, int); it is invoked with the
     * settings view class, a null Bundle and 1.
     */
    private static Method openView;

    @Override
    public void installHooks() throws ClassNotFoundException {
        ResourceHook.map(CUSTOM_DRAWABLE_ID, "extension_24px", "zds_oic_premium_crown_color_24");
        // Loaded with initialize set to false, so the class's static initializers do not run here;
        // it is used later to spot the TabMeView value among the click handler's fields.
        Class<?> tabMeViewClass = Class.forName("com.zing.zalo.ui.maintab.me.TabMeView", false, classLoader);

        // The action-bar class is matched by being public, implementing two framework interfaces,
        // and using the listed lifecycle error strings.
        Class<?> zaloViewActionBarClass = DexKitCache.GetClass("ZaloXposedSettings_ZaloViewActionBar", () -> bridge.findClass(FindClass.create().matcher(ClassMatcher.create().modifiers(Modifier.PUBLIC).addInterface("android.content.ComponentCallbacks").addInterface("android.view.View$OnCreateContextMenuListener").addUsingString("Can't access ViewModels from detached fragment: ", StringMatchType.Equals).addUsingString("Called getViewLifecycleOwner() but onCreateView() returned null", StringMatchType.Equals).addUsingString("Can't access the ZaloView View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()", StringMatchType.Equals).addUsingString("Reuse ZaloView instance - Restarter must be created only during owner's initialization stage", StringMatchType.Equals).addUsingString("not attached to an activity", StringMatchType.Contains))), classLoader);

        // The nested assignments short-circuit. activityHost is searched only if the class was
        // found, and openView only if activityHost is non-null, because that search needs
        // activityHost.getType(). The field's type must be a public interface and declare activity
        // methods such as getIntent and runOnUiThread.
        if (null != zaloViewActionBarClass)
            if (null != (activityHost = DexKitCache.GetField("ZaloXposedSettings_ZaloViewActionBar_ActivityHost", () -> bridge.findField(FindField.create().matcher(FieldMatcher.create().modifiers(Modifier.PUBLIC).declaredClass(zaloViewActionBarClass).type(ClassMatcher.create().modifiers(Modifier.PUBLIC | Modifier.INTERFACE).addMethod(MethodMatcher.create().name("getAssets")).addMethod(MethodMatcher.create().name("getCurrentFocus")).addMethod(MethodMatcher.create().name("getIntent")).addMethod(MethodMatcher.create().name("getLayoutInflater")).addMethod(MethodMatcher.create().name("getRequestedOrientation")).addMethod(MethodMatcher.create().name("runOnUiThread")).addMethod(MethodMatcher.create().name("startActivityForResult")).addMethod(MethodMatcher.create().name("isDestroyed")).addInterface("com.zing.zalo.activity.RequestPermissionInterface")))), classLoader))
                && (null != (openView = DexKitCache.GetMethod("ZaloXposedSettings_TabMeView_OpenView", () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create().declaredClass(activityHost.getType()).returnType("void").paramCount(3).paramTypes(Class.class, Bundle.class, int.class))), classLoader)))) {
            // region Disable full ZInstant

            List<Method> methods = DexKitCache.GetMethods("ZaloXposedSettings_TabMeView_EnableFullZInstant", () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create().declaredClass("com.zing.zalo.ui.maintab.me.TabMeView").modifiers(Modifier.PUBLIC | Modifier.FINAL).returnType("boolean").addUsingString("features@tabme@fullzins@enable", StringMatchType.Equals).addUsingNumber(0).addUsingNumber(1))), classLoader);

            // Returning here also leaves every later hook uninstalled, so the menu item is never
            // added if this lookup fails.
            if (methods.isEmpty()) {
                Logger.e("Target method not found 1");
                return;
            }

            // The replacement never calls proceed and always returns false, so each matched check
            // reports the feature as disabled.
            for (Method method : methods)
                doHook(method, 10, chain -> false);
            // endregion

            methods = DexKitCache.GetMethods("ZaloXposedSettings_TabMeView_GetItemList", () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create().declaredClass("com.zing.zalo.ui.maintab.me.TabMeView").modifiers(Modifier.STATIC).returnType("java.util.ArrayList").addUsingString("tab_me_privacy", StringMatchType.Equals).addUsingString("tab_me_tool_storage", StringMatchType.Equals).addUsingString("tab_me_account_and_security", StringMatchType.Equals).addUsingString("tab_me_business_tools", StringMatchType.Equals))), classLoader);

            if (methods.isEmpty()) {
                Logger.e("Target method not found 2");
                return;
            }

            for (Method method : methods)
                doHook(method, 10, chain -> {
                    // The original list is built first, and the new entries are inserted into that
                    // same returned list.
                    Object settingsData = chain.proceed();

                    // A null result or one that is not an ArrayList passes through unchanged.
                    if (settingsData instanceof ArrayList menuItems)
                        try {
                            String moduleName = MorpheConstants.getModuleName();

                            Object clone = null;

                            // Clone the last item that is not a SettingData entry
                            for (int i = menuItems.size() - 1; i >= 0; --i) {
                                var menuItem = menuItems.get(i);

                                if (!menuItem.toString().contains("SettingData(id=")) {
                                    clone = Utils.Clone(menuItem);
                                    break;
                                }
                            }

                            // region Add item to settings menu
                            Object result = TabMeSettingItemHelper.CreateNew(SettingItemID.PRIVACY, CUSTOM_DRAWABLE_ID, moduleName);
                            TabMeSettingItemHelper.SetDescription(result, S.tr("moduleSettingsDesc", moduleName));
                            TabMeSettingItemHelper.SetTracking(result, CUSTOM_ITEM_MARKER);

                            // Inserting at 2 and then at 3 places the new item and the cloned row
                            // right after the first two entries. With fewer than two items, add(2,
                            // ...) throws IndexOutOfBoundsException; the catch logs it and the
                            // list is left unchanged.
                            menuItems.add(2, result);
                            menuItems.add(3, clone);
                            // endregion
                        } catch (Throwable t) {
                            // Errors are only logged, so the host still receives its list.
                            Logger.e(t);
                        }

                    return settingsData;
                });

            // This method is found only by the strings and number it uses, not by class. Its
            // declaring class is then searched for a field that holds the TabMeView.
            Method onClickMethod = DexKitCache.GetMethod("ZaloXposedSettings_OnClickSettingData", () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create().modifiers(Modifier.PUBLIC).paramCount(1).returnType("void").addUsingString("STR_SOURCE_START_VIEW", StringMatchType.Equals).addUsingString("EXTRA_FEATURE_ID", StringMatchType.Equals).addUsingString("https://h5.zdn.vn/zapps/220259427665569271/", StringMatchType.Equals).addUsingString("features@business_account@zinstant@business_tool@enable", StringMatchType.Equals).addUsingString("EXTRA_SOURCE_OPEN_MA", StringMatchType.Equals).addUsingString("features@business_account@item_promotion@open_action@action_name", StringMatchType.Equals).addUsingString("tab_me_open_item", StringMatchType.Equals).addUsingNumber(1350))), classLoader);

            // The click hook and the privacy-fetch hook are both installed only when this handler
            // is found.
            if (null != onClickMethod) {
                doHook(onClickMethod, 10, chain -> {
                    Object settingData = chain.getArg(0);

                    // A null argument goes straight to the original handler.
                    if (null == settingData) return chain.proceed();

                    try {
                        if (!CUSTOM_ITEM_MARKER.equals(TabMeSettingItemHelper.GetTracking(settingData)))
                            return chain.proceed();

                        Object thisVal = null;

                        // getFields returns public fields only, including inherited ones. The
                        // first non-null value assignable to TabMeView becomes the view whose
                        // activity host is used.
                        for (Field field : onClickMethod.getDeclaringClass().getFields()) {
                            var val = field.get(chain.getThisObject());

                            if (null != val && tabMeViewClass.isAssignableFrom(val.getClass())) {
                                thisVal = val;
                                break;
                            }
                        }

                        if (null == thisVal) return chain.proceed();

                        // Open menu
                        Object instance = TabMeViewHook.activityHost.get(thisVal);
                        if (null != instance) {
                            // The flag is set before the invoke call, so the privacy-fetch hook
                            // below already sees it while the settings view starts.
                            ZaloXposedSettingsMenu.isOpening = true;
                            TabMeViewHook.openView.invoke(instance, Class.forName("com.zing.zalo.ui.settings.SettingV2View", false, classLoader), null, 1);
                        }
                    } catch (Throwable t) {
                        Logger.e(t);
                        // If reflection fails, the original handler runs instead, so the click is
                        // still handled.
                        return chain.proceed();
                    }

                    // Returning null without calling proceed consumes the click on the injected
                    // item, even when the activity host was null and nothing opened.
                    return null;
                });

                // Matched by a use of the int field str_getPrivacySettings_fromServer_fail
                // together with the constant 254.
                Method method = DexKitCache.GetMethod("ZaloXposedSettings_GetPrivacySettingsFromServer", () -> bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create().modifiers(Modifier.PUBLIC | Modifier.FINAL).paramCount(0).returnType("void").addUsingField(FieldMatcher.create().name("str_getPrivacySettings_fromServer_fail").type(int.class)).addUsingNumber(254))), classLoader);

                if (null != method)
                    doHook(method, 10, chain -> {
                        // While either flag is true, the original method is skipped entirely and
                        // nothing is fetched.
                        if (ZaloXposedSettingsMenu.isOpening || ZaloXposedSettingsMenu.isOpenSettingMenu)
                            return null;

                        return chain.proceed();
                    });
            }
        }
    }
}
