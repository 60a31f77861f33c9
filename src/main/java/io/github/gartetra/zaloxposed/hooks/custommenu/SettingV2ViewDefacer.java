/*
 * When a shared flag says the module menu is being opened, this hooks the host app's settings
 * screen so its own rows are hidden and replaced by rows built from the module's settings list.
 * installHooks first resolves the view-manager class, its open method, the view base class and its
 * manager getter through cached DexKit searches. If any lookup returns null, installation stops
 * there, so none of the later hooks is installed. The inflate hook captures the target
 * LinearLayout and turns the opening flag into the open flag. The initUI hook then fills that
 * layout, and the title hook swaps the action bar text. Clicking a category row opens the private
 * settings view again with a new category index.
 */
package io.github.gartetra.zaloxposed.hooks.custommenu;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import io.github.gartetra.zaloxposed.MorpheConstants;
import io.github.gartetra.zaloxposed.settingsmenu.Button;
import io.github.gartetra.zaloxposed.settingsmenu.ISettingItem;
import io.github.gartetra.zaloxposed.settingsmenu.Separator;
import io.github.gartetra.zaloxposed.settingsmenu.SettingCategory;
import io.github.gartetra.zaloxposed.settingsmenu.SettingFeature;
import io.github.gartetra.zaloxposed.settingsmenu.SettingSubCategory;
import io.github.gartetra.zaloxposed.settingsmenu.SettingsMenu;
import io.github.gartetra.zaloxposed.settingsmenu.TextLabel;
import io.github.gartetra.zaloxposed.utilities.DexKitCache;
import io.github.gartetra.zaloxposed.utilities.Logger;
import io.github.gartetra.zaloxposed.utilities.S;
import io.github.gartetra.zaloxposed.utilities.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.FieldMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;

// class chứa logic khởi tạo UI + thêm menu custom
public class SettingV2ViewDefacer extends SettingViewsDefacerBase {
	/**
	 * Set by the inflate hook only when the opening flag was raised, and null otherwise. The
	 * initUI hook and createCustomMenu both rely on it being non-null.
	 */
	private static LinearLayout rootLayout = null;

	//region Related classes
	private static Class<?> settingPrivateV2View;
	private static Class<?> zaloViewManager;
	private static Method openView;
	/**
	 * Kept static so the static helpers can run isInstance checks and reflective calls. It is
	 * non-null whenever the hooks that call those helpers exist, because those hooks are installed
	 * only after this lookup succeeds.
	 */
	private static Class<?> zaloView;
	private static Method getViewManager;

	//endregion

	@Override
	public void installHooks() throws ClassNotFoundException {
		// Passing false loads the class without running its static initializers. A missing class
		// throws ClassNotFoundException out of installHooks.
		settingPrivateV2View = Class.forName("com.zing.zalo.ui.settings.SettingPrivateV2View", false, classLoader);

		//region Find Related Classes
		var openViewMatcher = MethodMatcher.create()
				.declaredClass("com.zing.zalo.zview.", StringMatchType.StartsWith)
				.modifiers(Modifier.PUBLIC | Modifier.FINAL)
				.returnType(Void.TYPE)
				.paramCount(4).paramTypes(Class.class, Bundle.class, int.class, boolean.class)
				.addUsingNumber(0);

		// The open-method matcher is nested as a requirement: the class must declare a public
		// final void method taking (Class, Bundle, int, boolean) that uses the number 0, and must
		// use all the listed strings. The result is cached under the given key.
		zaloViewManager = DexKitCache.GetClass("ZaloXposedSettings_ZaloViewManager", () -> bridge
				.findClass(FindClass.create()
						.matcher(ClassMatcher.create()
								.modifiers(Modifier.PUBLIC)
								.className("com.zing.zalo.zview", StringMatchType.StartsWith)
								.addMethod(openViewMatcher)
								.addUsingString("ZaloViewManager", StringMatchType.Equals)
								.addUsingString("Cannot show ZaloView, return. mParentZaloView.mInnerView is null", StringMatchType.Equals)
								.addUsingString("did not call through to super.", StringMatchType.Contains)
								.addUsingString("Cannot create ZaloView", StringMatchType.Contains)
						)
				), classLoader);
		if (zaloViewManager == null)
			return;

		// Narrows the same matcher object to the class just found before it is reused for the
		// method search, so only that class's methods are considered.
		openViewMatcher.declaredClass(zaloViewManager);

		openView = DexKitCache.GetMethod("ZaloXposedSettings_ZaloViewManager_OpenView", () -> bridge
				.findMethod(FindMethod.create()
						.matcher(openViewMatcher)
				), classLoader);
		if (openView == null)
			return;

		zaloView = DexKitCache.GetClass("ZaloXposedSettings_ZaloView", () -> bridge.findClass(FindClass.create()
				.matcher(ClassMatcher.create()
						.modifiers(Modifier.PUBLIC)
						.addUsingString("ZaloView ", StringMatchType.Equals)
						.addUsingString("not attached to", StringMatchType.Contains)
						.addUsingString("Can't access ViewModels from detached fragment: ", StringMatchType.Equals)
						.addUsingString("Called getViewLifecycleOwner() but onCreateView() returned null", StringMatchType.Equals)
						.addUsingString("Can't access the ZaloView View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()", StringMatchType.Equals)
				)), classLoader);
		if (zaloView == null)
			return;

		// Depends on both earlier lookups, since the getter must be declared in the found view
		// class and return exactly the found manager type.
		getViewManager = DexKitCache.GetMethod("ZaloXposedSettings_ZaloView_GetViewManager", () -> bridge.findMethod(FindMethod.create()
				.matcher(MethodMatcher.create()
						.modifiers(Modifier.PUBLIC | Modifier.FINAL)
						.paramCount(0)
						.returnType(zaloViewManager)
						.declaredClass(zaloView)
						.addUsingString("ZaloView ", StringMatchType.Equals)
						.addUsingString(" not associated with a zalo view manager.", StringMatchType.Equals)
				)), classLoader);
		if (getViewManager == null)
			return;

		//endregion

		//region Hook for SettingV2View.inflate to store rootLayout for further actions
		var inflateMethod = DexKitCache.GetMethod("ZaloXposedSettings_SettingV2View_Inflate", () -> bridge
				.findMethod(FindMethod.create()
						.matcher(MethodMatcher.create()
								.declaredClass("com.zing.zalo.ui.settings.SettingV2View")
								.modifiers(Modifier.PUBLIC | Modifier.FINAL)
								.returnType("android.view.View")
								.paramCount(3)
								.paramTypes("android.view.LayoutInflater", "android.widget.LinearLayout", "android.os.Bundle")
						)), classLoader);
		if (inflateMethod == null)
			return;

		// The original inflate runs first. isOpening is consumed here by resetting it to false, so
		// only the next inflate after a request is taken over; any other inflate clears rootLayout
		// and the open flag. Argument 1 is the LinearLayout parameter of the matched signature.
		doHook(inflateMethod, 10, chain -> {
			Object result = chain.proceed();

			if (ZaloXposedSettingsMenu.isOpening) {
				rootLayout = (LinearLayout) chain.getArg(1);
				ZaloXposedSettingsMenu.isOpening = false;
				ZaloXposedSettingsMenu.isOpenSettingMenu = true;
			} else {
				rootLayout = null;
				ZaloXposedSettingsMenu.isOpenSettingMenu = false;
			}
			return result;
		});
		//endregion

		//region Hook for SettingV2View.initUI to custom UI layout
		var initUIMethod = DexKitCache.GetMethod("ZaloXposedSettings_SettingV2View_InitUI", () -> bridge
				.findMethod(FindMethod.create()
						.matcher(MethodMatcher.create()
								.declaredClass("com.zing.zalo.ui.settings.SettingV2View")
								.modifiers(Modifier.PUBLIC | Modifier.FINAL)
								.returnType("void")
								.paramCount(0)
								.addUsingString("WARNING_FULL_STORAGE_ENABLED_${UserID}", StringMatchType.Equals)
						)), classLoader);
		if (initUIMethod == null)
			return;

		doHook(initUIMethod, 10, chain -> {
			Object result = chain.proceed();

			// Both guards must pass: the hooked object must be a view while the open flag is set,
			// and the inflate hook must have captured a layout.
			if (!isOpenZaloXposedSettings(chain.getThisObject())) return result;
			if (rootLayout == null) return result;
			try {

				// The children are counted before createCustomMenu appends anything, so only the
				// screen's original rows are hidden. Any exception is logged and the original
				// result is still returned.
				var childCount = rootLayout.getChildCount();
				for (int i = 0; i < childCount; i++) {
					var child = rootLayout.getChildAt(i);
					child.setVisibility(View.GONE);
				}
				createCustomMenu(chain.getThisObject());
			} catch (Exception e) {
				Logger.e(e);
			}

			return result;
		});
		//endregion

		//region Hook to custom ActionBar's title
		var setMiddleTitleMethod = DexKitCache.GetMethod("ZaloXposedSettings_SettingV2View_SetActionBarTitle", () -> bridge
				.findMethod(FindMethod.create()
						.matcher(MethodMatcher.create()
								.declaredClass("com.zing.zalo.ui.settings.SettingV2View")
								.modifiers(Modifier.PUBLIC | Modifier.FINAL)
								.returnType("void")
								.paramCount(0)
								.addUsingField(FieldMatcher.create().name("setting_title"))
								.addInvoke(MethodMatcher.create()
										.declaredClass("com.zing.zalo.zdesign.component.header.ZdsActionBar")
										.modifiers(Modifier.PUBLIC | Modifier.FINAL)
										.returnType(Void.TYPE)
										.name("setMiddleTitle"))
						)), classLoader);
		if (setMiddleTitleMethod == null)
			return;

		doHook(setMiddleTitleMethod, 10, chain -> {
			try {
				// The action bar field is resolved once and then cached. On a cache miss it is
				// searched by its ZdsActionBar type inside ZaloViewNewActionBar.
				Field actionBarField = DexKitCache.GetFieldRaw("ZaloXposedSettings_SettingV2View_ActionBar", classLoader);
				if (actionBarField == null) {
					Class<?> actionBarClass = Class.forName("com.zing.zalo.ui.zviews.ZaloViewNewActionBar", false, classLoader);
					actionBarField = Utils.FindFieldByType(actionBarClass, "com.zing.zalo.zdesign.component.header.ZdsActionBar", false);
					if (actionBarField != null)
						DexKitCache.SetFieldRaw("ZaloXposedSettings_SettingV2View_ActionBar", actionBarField);
				}

				// The original title setter runs before the override, so the module title replaces
				// whatever the screen set.
				Object result = chain.proceed();

				boolean isOpenSetting = isOpenZaloXposedSettings(chain.getThisObject());
				try {

					if (!isOpenSetting) return result;
					if (actionBarField == null) return result;
					Object actionBarInstance = actionBarField.get(chain.getThisObject());
					if (actionBarInstance == null) return result;
					Method setMiddleTitle = actionBarInstance.getClass().getMethod("setMiddleTitle", String.class);
					// setMiddleTitle is looked up by name with a String parameter on the bar's
					// runtime class. The text comes from S.tr with the module name.
					setMiddleTitle.invoke(actionBarInstance, S.tr("moduleSettingsHeaderTitle", MorpheConstants.getModuleName()));

				} catch (Exception e) {
					Logger.e(e);
				}

				return result;
			} catch (Throwable t) {
				// Errors from the field lookup or from the original method reach this point and
				// are passed on unchanged. Errors after proceed are caught by the inner try and
				// only logged.
				throw sneakyThrow(t);
			}
		});
		//endregion
	}

	// kiểm tra xem có đang mở Settings V2 để hiện thị giao diện tùy chỉnh không
	private static boolean isOpenZaloXposedSettings(Object ins) {
		if (ins == null) return false;
		// Rejects any object that is not an instance of the resolved view base class before the
		// shared flag is consulted.
		if (!zaloView.isInstance(ins)) return false;
		return ZaloXposedSettingsMenu.isOpenSettingMenu;
	}

	//region open sub categories
	private static void openSubCategory(Object ins, int categoryIndex) {
		if (ins == null) return;
		if (!zaloView.isInstance(ins)) return;
		// The chosen index goes into a shared static before the open call, not into the Bundle,
		// which is passed as null.
		ZaloXposedSettingsMenu.categoryIndex = categoryIndex;
		try {
			var viewManager = getViewManager.invoke(ins);
			// Gets the manager from the clicked view and reflectively opens the private settings
			// view class with arguments null, 1 and true.
			openView.invoke(viewManager, settingPrivateV2View, null, 1, true);
		} catch (Throwable e) {
			Logger.e(e);
		}
	}
	//endregion

	// region Logic tạo menu tùy chỉnh bên trong vùng nội dung của màn hình cài đặt Zalo.
	private static void createCustomMenu(Object zaloViewInstance) {
		// Items are processed in list order, each inside its own try, so one failing item only
		// loses its own row.
		var context = rootLayout.getContext();

		List<ISettingItem> settingItems = SettingsMenu.getSettingItems();
		for (int i = 0; i < settingItems.size(); i++) {
			try {
				ISettingItem settingItem = settingItems.get(i);
				if (settingItem instanceof SettingSubCategory) continue;
				if (settingItem instanceof Separator) {
					rootLayout.addView(createSeparator(context));
					continue;
				}

				if (settingItem instanceof SettingFeature) {
					var settingFeature = (SettingFeature) settingItem;
					settingFeature.onLoad(context);

					// A spacer is added before each Button that is not the first item.
					if (i > 0) {
						if (settingItem instanceof Button) {
							rootLayout.addView(createSeparator(context));
						}
					}

					// The divider is hidden when the item is last, when the next item is not a
					// SettingFeature or is a Button, or when this item is a TextLabel. For
					// example, feature A followed by feature B shows A's divider, while A followed
					// by a Button hides it.
					boolean isHideDivider =
							i + 1 >= settingItems.size()
									|| !(settingItems.get(i + 1) instanceof SettingFeature)
									|| ( (settingItems.get(i + 1) instanceof Button) || (settingItem instanceof TextLabel) )  //the next feature is Button
					;
					var item = ProcessSettingFeature(rootLayout, settingFeature, isHideDivider);

					rootLayout.addView(item);
				} else {
					// Items that are not features become clickable rows. A category that follows a
					// feature gets a spacer first.
					if (settingItem instanceof SettingCategory) {
						if (i > 0) {
							ISettingItem prevItem = settingItems.get(i - 1);
							if (prevItem instanceof SettingFeature) {
								rootLayout.addView(createSeparator(context));
							}
						}
					}

					RelativeLayout item = ListItemSettingHelper.CreateNew(context);
					rootLayout.addView(item);

					// The divider starts hidden and is shown only when a next item exists that is
					// neither a Separator nor a Button.
					ListItemSettingHelper.HideDivider(item);
					if (i + 1 < settingItems.size()) {
						if (!(settingItems.get(i + 1) instanceof Separator)) {
							if (!(settingItems.get(i + 1) instanceof Button)) { //the next feature is Button
								ListItemSettingHelper.ShowDivider(item);
							}
						}
					}
					ListItemSettingHelper.SetTitle(item, settingItem.getTitle());
					ListItemSettingHelper.SetSubtitle(item, settingItem.getDescription());
					// The index is copied into an effectively final local for the lambda. It is
					// the position in the full list, skipped sub-categories included.
					int index = i;
					ListItemSettingHelper.SetOnClickListener(item, view -> openSubCategory(zaloViewInstance, index));
					if (settingItem instanceof SettingCategory) {
						ListItemSettingHelper.SetShowChevronRight(item, true);
					}
				}

			} catch (Exception e) {
				Logger.e(e);
			}
		}

		// Five 10dp spacers are appended after all the items.
		for (int j = 0; j < 5; j++) {
			rootLayout.addView(createSeparator(context));
		}
	}

    //endregion

	// rethrows checked exceptions from inside hook lambdas without wrapping them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
