/*
 * Reuses the host app's privacy settings screen to show one module settings category in place of
 * its own rows. Three SettingPrivateV2View methods are located with DexKit, cached in DexKitCache,
 * and hooked. The inflate hook records whether the module menu opened the screen, the root
 * LinearLayout and the category index. The init-UI hook hides the original children and appends
 * views built from that category, and the title hook replaces the action-bar title with the
 * category title. These hooks share static state, so for a given screen the inflate hook must run
 * before the other two, and every new inflate overwrites that state. Numeric features get a header
 * and a number EditText that commits its value on IME Done or when focus is lost.
 */
package io.github.gartetra.zaloxposed.hooks.custommenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.gartetra.zaloxposed.settingsmenu.Button;
import io.github.gartetra.zaloxposed.settingsmenu.FeatureConfigType;
import io.github.gartetra.zaloxposed.settingsmenu.ISettingItem;
import io.github.gartetra.zaloxposed.settingsmenu.SettingCategory;
import io.github.gartetra.zaloxposed.settingsmenu.SettingFeature;
import io.github.gartetra.zaloxposed.settingsmenu.SettingSubCategory;
import io.github.gartetra.zaloxposed.settingsmenu.SettingsMenu;
import io.github.gartetra.zaloxposed.settingsmenu.TextLabel;
import io.github.gartetra.zaloxposed.utilities.DexKitCache;
import io.github.gartetra.zaloxposed.utilities.Logger;
import io.github.gartetra.zaloxposed.utilities.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.util.List;
import java.util.Objects;

import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.FieldMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;

public class SettingPrivateV2ViewDefacer extends SettingViewsDefacerBase {
    /**
     * Index into SettingsMenu.getSettingItems, copied from ZaloXposedSettingsMenu.categoryIndex
     * during inflate; -1 when the screen is left unchanged.
     */
    private static int categoryIndex = -1;
    /**
     * True only for a screen opened through the module menu; both later hooks do nothing while it
     * is false.
     */
    private static boolean deface;
    /**
     * Used both to construct new header views and to pick the template header, which must match
     * this class exactly.
     */
    private static Class<?> headerTextViewClass;
    private static LinearLayout rootLayout;
    /**
     * First visible header of the original screen, whose style new headers copy; reset before each
     * loadTemplates run.
     */
    private static TextView templateHeader;

    @Override
    public void installHooks() throws ClassNotFoundException {
        headerTextViewClass = Class.forName("com.zing.zalo.ui.widget.RobotoTextView", false, classLoader);

        // The lambda runs a DexKit query only when the cache has no entry for the key. The method
        // is matched by its signature and one string constant it uses. The other two hooks are
        // installed only when this method is found.
        Method inflateMethod = DexKitCache.GetMethod("ZaloXposedSettings_SettingPrivateV2View_Inflate", () -> bridge.findMethod(FindMethod.create()
                .matcher(MethodMatcher.create()
                        .declaredClass("com.zing.zalo.ui.settings.SettingPrivateV2View")
                        .modifiers(Modifier.PUBLIC | Modifier.FINAL) // public final
                        .returnType("android.view.View")
                        .paramCount(3)
                        .paramTypes("android.view.LayoutInflater", "android.widget.LinearLayout", "android.os.Bundle").addUsingString("EXTRA_CURRENT_SEEN_SETTING", StringMatchType.Equals))
        ), classLoader);
        if (inflateMethod != null) {
            doHook(inflateMethod, 10, chain -> {
                // The original inflate runs first, and only afterwards is the state recorded.
                // Argument 1 is the LinearLayout that becomes rootLayout.
                Object result = chain.proceed();
                if (ZaloXposedSettingsMenu.isOpenSettingMenu) {
                    rootLayout = (LinearLayout) chain.getArg(1);
                    deface = true;
                    categoryIndex = ZaloXposedSettingsMenu.categoryIndex;
                } else {
                    rootLayout = null;
                    deface = false;
                    categoryIndex = -1;
                }
                // Cleared for each screen so a colour read from an earlier screen is not reused;
                // createCustomMenu reads it again from the feature rows.
                textColor = null;
                return result;
            });

            // Identified by the preference keys the original UI setup uses.
            Method initUI = DexKitCache.GetMethod("ZaloXposedSettings_SettingPrivateV2View_InitUI", () -> bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .declaredClass("com.zing.zalo.ui.settings.SettingPrivateV2View")
                            .modifiers(Modifier.PUBLIC | Modifier.FINAL) // public final
                            .returnType("void")
                            .paramCount(0)
                            .addUsingString("view_birthday", StringMatchType.Equals)
                            .addUsingString("recently_online_status", StringMatchType.Equals)
                            .addUsingString("display_seen_status", StringMatchType.Equals)
                            .addUsingString("accept_stranger_call", StringMatchType.Equals)
                            .addUsingString("allow_auto_friend_click", StringMatchType.Equals)
                            .addUsingString("SETTING_PRIVACY_APP", StringMatchType.Equals)
                    )
            ), classLoader);
            if (initUI != null) {
                doHook(initUI, 10, chain -> {
                    Object result = chain.proceed();
                    if (deface && rootLayout != null) {
                        // loadTemplates must run before the children are hidden, because it skips
                        // children that aren't visible.
                        templateHeader = null;
                        try {
                            loadTemplates();

                            // Original views are hidden rather than removed, and the custom views
                            // are appended after them.
                            int childCount = rootLayout.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                View child = rootLayout.getChildAt(i);
                                child.setVisibility(View.GONE);
                            }
                            createCustomMenu();
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }

                    return result;
                });

                Method setActionBarTitle = DexKitCache.GetMethod("ZaloXposedSettings_SettingPrivateV2View_SetActionBarTitle", () -> bridge.findMethod(FindMethod.create()
                        .matcher(MethodMatcher.create()
                                .declaredClass("com.zing.zalo.ui.settings.SettingPrivateV2View")
                                .modifiers(Modifier.PUBLIC | Modifier.FINAL) // public final
                                .returnType("void")
                                .paramCount(0)
                                .addUsingField(FieldMatcher.create()
                                        .name("str_title_setting_private"))
                                .addInvoke(MethodMatcher.create()
                                        .declaredClass("com.zing.zalo.zdesign.component.header.ZdsActionBar")
                                        .modifiers(Modifier.PUBLIC | Modifier.FINAL) // public final
                                        .returnType("void")
                                        .name("setMiddleTitle"))
                                )
                ), classLoader);
                if (setActionBarTitle != null) {
                    doHook(setActionBarTitle, 10, chain -> {
                        // Resolved on every call. On a cache miss it falls back to searching
                        // ZaloViewNewActionBar for a field of the ZdsActionBar type and stores
                        // what it finds.
                        Field actionBarField = DexKitCache.GetFieldRaw("ZaloXposedSettings_SettingPrivateV2View_ActionBar", classLoader);
                        if (actionBarField == null) {
                            // noinspection DataFlowIssue
                            actionBarField = Utils.FindFieldByType(Class.forName("com.zing.zalo.ui.zviews.ZaloViewNewActionBar", false, classLoader), "com.zing.zalo.zdesign.component.header.ZdsActionBar", false);
                            if (actionBarField != null)
                                DexKitCache.SetFieldRaw("ZaloXposedSettings_SettingPrivateV2View_ActionBar", actionBarField);
                        }

                        // The original method runs first so its title is then overwritten by the
                        // category title.
                        Object result = chain.proceed();
                        if (deface && actionBarField != null) {
                            try {
                                // The field is declared on ZaloViewNewActionBar and read from the
                                // hooked view. If the view is not an instance of that class,
                                // Field.get throws and the error is logged.
                                Object actionBar = actionBarField.get(chain.getThisObject());
                                if (actionBar != null) {
                                    Method setMiddleTitle = actionBar.getClass().getMethod("setMiddleTitle", String.class);
                                    setMiddleTitle.invoke(actionBar, ((SettingCategory) SettingsMenu.getSettingItems().get(categoryIndex)).getTitle());
                                }
                            } catch (Exception e) {
                                Logger.e(e);
                            }
                        }

                        return result;
                    });
                }
            }
        }
    }

    /**
     * Each subcategory is built inside its own try, so an exception skips only the rest of that
     * subcategory. Each one adds an optional title, its feature views and a closing separator.
     */
    private static void createCustomMenu() {
        Context context = rootLayout.getContext();
        List<SettingSubCategory> subCategories = ((SettingCategory) SettingsMenu.getSettingItems().get(categoryIndex)).getSubCategories();
        for (int i = 0; i < subCategories.size(); i++) {
            try {
                SettingSubCategory subCategory = subCategories.get(i);
                String title = subCategory.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    TextView titleView = createSubCategoryTitle(context);
                    titleView.setText(title);
                    rootLayout.addView(titleView);
                }

                List<SettingFeature> features = subCategory.getFeatures();
                for (int j = 0; j < features.size(); j++) {
                    SettingFeature feature = features.get(j);
                    // onLoad runs for every feature before its view is built, whatever its config
                    // type.
                    feature.onLoad(context); // always load feature on zalo

                    if (j > 0 && feature instanceof Button) {
                        rootLayout.addView(createSeparator(context));
                    }

                    // The flag is true for the last feature and for one followed by a Button or
                    // TextLabel. For [Toggle, Button], j=0 sees the next Button and sets it; j=1
                    // is the last feature and sets it too, and also gets a separator placed before
                    // it.
                    boolean hideDivider = false;
                    if (j + 1 >= features.size()) {
                        hideDivider = true;
                    } else {
                        ISettingItem nextFeature = features.get(j + 1);
                        if (nextFeature instanceof Button || nextFeature instanceof TextLabel)
                            hideDivider = true;
                    }
                    View featureView = ProcessSettingFeature(rootLayout, feature, hideDivider);
                    // Non-numeric features add their own view. For NUMBER features the built view
                    // is not added and serves only as a style template for the header and
                    // EditText.
                    if (feature.getConfigType() != FeatureConfigType.NUMBER) {
                        rootLayout.addView(featureView);
                        continue;
                    }

                    //noinspection ExtractMethodRecommender
                    title = feature.getTitle();

                    TextView header = createHeaderTitle(context);
                    header.setText(title);
                    // The shared textColor is updated from the feature row's title whenever one is
                    // found; otherwise the colour left from earlier, if any, is applied.
                    TextView headerText = findTitleTextView(header);
                    if (headerText != null) {
                        TextView childTextView = findTitleTextView(featureView);
                        if (childTextView != null)
                            textColor = childTextView.getTextColors();
                        if (textColor != null) headerText.setTextColor(textColor);
                    }

                    EditText editText = new EditText(context);
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    editText.setHint(feature.getDescription());
                    styleEditText(editText, context, featureView);
                    // Seeds the field with the feature's current state as text; with no state yet
                    // it stays empty and shows the hint.
                    editText.setText(Objects.toString(feature.getCurrentState(), ""));
                    editText.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            try {
                                // Parses with the default locale and keeps the leading number, so
                                // under an English locale "1,234" gives 1234 and "12abc" gives 12.
                                // Text with no leading number throws, which is logged, and the
                                // feature is left unchanged. The parsed value is written back, so
                                // "007" becomes "7".
                                Number value = NumberFormat.getInstance().parse(v.getText().toString());
                                if (value == null)
                                    value = 0;
                                editText.setText(value.toString());
                                feature.onFieldValueChanged(context, value);
                            } catch (Exception e) {
                                Logger.e(e);
                            }
                            // Clearing focus also fires the focus listener below, which parses and
                            // commits the same value again and hides the keyboard.
                            v.clearFocus();
                            return true;
                        }
                        return false;
                    });
                    // Commits on focus loss, so leaving the field without pressing Done also saves
                    // the value.
                    editText.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus) return;
                        try {
                            EditText eText = (EditText) v;
                            Number value = NumberFormat.getInstance().parse(eText.getText().toString());
                            if (value == null)
                                value = 0;
                            editText.setText(value.toString());
                            feature.onFieldValueChanged(context, value);
                            hideKeyboard(eText);
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    });
                    // Each numeric feature replaces this listener, so taps on the root clear focus
                    // only from the EditText of the last numeric feature created.
                    rootLayout.setOnClickListener(view -> editText.clearFocus());
                    rootLayout.addView(header);
                    rootLayout.addView(editText);
                }

                rootLayout.addView(createSeparator(context));
            } catch (Exception e) {
                Logger.e(e);
            }
        }
        // Trailing separators act as blank space at the bottom of the menu.
        for (int i = 0; i < 5; i++) { // extra empty lines at the bottom of the menu
            rootLayout.addView(createSeparator(context));
        }
    }

    /**
     * Builds an instance of the host header class. When a template exists, it copies the
     * template's colour, pixel size, typeface, padding and layout params. Otherwise it uses grey
     * 14sp text with 16dp padding on three sides and 8dp at the bottom.
     */
    private static TextView createSubCategoryTitle(Context context)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        TextView titleView = (TextView) headerTextViewClass.getConstructor(Context.class).newInstance(context);

        titleView.setVisibility(View.VISIBLE);
        if (templateHeader != null) {
            titleView.setTextColor(templateHeader.getTextColors());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, templateHeader.getTextSize());
            titleView.setTypeface(templateHeader.getTypeface());
            titleView.setPadding(templateHeader.getPaddingLeft(), templateHeader.getPaddingTop(), templateHeader.getPaddingRight(), templateHeader.getPaddingBottom());
            try {
                // The background's constant state is cloned and mutated so the new view doesn't
                // share drawable state with the template. A null background throws here, and the
                // view is left transparent.
                Drawable.ConstantState bgConst = templateHeader.getBackground().getConstantState();
                if (bgConst != null)
                    titleView.setBackground(bgConst.newDrawable().mutate());
            } catch (Exception e) {
                titleView.setBackgroundColor(Color.TRANSPARENT);
            }
            if (templateHeader.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                //noinspection ExtractMethodRecommender
                LinearLayout.LayoutParams tempLayoutParams = (LinearLayout.LayoutParams) templateHeader.getLayoutParams();
                titleView.setLayoutParams(new LinearLayout.LayoutParams(tempLayoutParams));
            }
        } else {
            titleView.setTextColor(0xFF808080);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            titleView.setBackgroundColor(Color.TRANSPARENT);
            int p = dp(context, 16);
            titleView.setPadding(p, p, p, dp(context, 8));
        }

        return titleView;
    }

    private static TextView createHeaderTitle(Context context)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Same styling as a subcategory title, with the shared textColor, once read, applied on top.
        TextView titleView = createSubCategoryTitle(context);
        if (textColor != null) titleView.setTextColor(textColor);

        return titleView;
    }

    /**
     * Picks the first visible child whose class is exactly headerTextViewClass, so subclasses of
     * it are not chosen.
     */
    private static void loadTemplates() {
        int childCount = rootLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = rootLayout.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (templateHeader == null && child.getClass() == headerTextViewClass)
                templateHeader = (TextView) child;
        }
    }

    /**
     * Gives the field 16dp horizontal and 12dp vertical padding and 16sp text. It copies the text
     * and hint colour from the template row's title and clones that row's background. If copying
     * fails, the EditText keeps its default look. The width always matches the parent.
     */
    private static void styleEditText(EditText editText, Context context, View templateView) {
        int padH = dp(context, 16);
        int padV = dp(context, 12);
        editText.setPadding(padH, padV, padH, padV);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        try {
            TextView templateTitle = findTitleTextView(templateView);
            if (templateTitle != null) {
                editText.setTextColor(templateTitle.getTextColors());
                editText.setHintTextColor(templateTitle.getTextColors());
            }
            // noinspection DataFlowIssue
            Drawable.ConstantState bgConst = templateView.getBackground().getConstantState();
            if (bgConst != null)
                editText.setBackground(bgConst.newDrawable().mutate());
        } catch (Exception ignored) {
        }
        editText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
