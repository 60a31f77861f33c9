/*
 * Builds the views for the module's settings menu; subclasses supply the hooks.
 * ProcessSettingFeature creates a list row through ListItemSettingHelper, sets its divider, title
 * and subtitle, then specialises it by config type. BUTTON and TEXT return standalone views
 * instead of that row. The static textColor is captured once from a fresh row's first TextView and
 * reused to tint TEXT labels. Sizes are converted from dp using display density.
 */
package io.github.gartetra.zaloxposed.hooks.custommenu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.github.gartetra.zaloxposed.hooks.BaseHook;
import io.github.gartetra.zaloxposed.settingsmenu.ListSelectionSettingFeature;
import io.github.gartetra.zaloxposed.settingsmenu.SettingFeature;
import io.github.gartetra.zaloxposed.settingsmenu.TextLabel;
import io.github.gartetra.zaloxposed.utilities.Logger;

import java.lang.reflect.InvocationTargetException;

public abstract class SettingViewsDefacerBase extends BaseHook {
	/**
	 * Shared across all subclasses and calls. It stays null until a fresh row yields a TextView.
	 */
	protected static ColorStateList textColor = null;

	//region menu components
	// hàm tạo view hiển thị cho từng loại tính năng
	public static View ProcessSettingFeature(LinearLayout rootLayout, SettingFeature settingFeature, boolean hideDivider) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		var context = rootLayout.getContext();

		RelativeLayout item = ListItemSettingHelper.CreateNew(context);
		// The fresh, untitled row is searched depth-first, and only until a color has been
		// captured.
		if (textColor == null) {
			var textItem = findTitleTextView(item);
			if (textItem != null)
				textColor = textItem.getTextColors();
		}

		if (hideDivider) {
			ListItemSettingHelper.HideDivider(item);
		} else {
			ListItemSettingHelper.ShowDivider(item);
		}
		ListItemSettingHelper.SetTitle(item, settingFeature.getTitle());
		ListItemSettingHelper.SetSubtitle(item, settingFeature.getDescription());
		switch (settingFeature.getConfigType()) {
			case SWITCH:
				// SWITCH and CHECKBOX need the current state to be a non-null Boolean; otherwise
				// the unboxing cast throws.
				ListItemSettingHelper.SetSwitch(item, (boolean) settingFeature.getCurrentState());
				ListItemSettingHelper.SetCheckedChangeListener(item, v -> settingFeature.onCheckedChanged(context, v));
				break;
			case CHECKBOX:
				ListItemSettingHelper.SetCheckBox(item, (boolean) settingFeature.getCurrentState());
				ListItemSettingHelper.SetCheckedChangeListener(item, v -> settingFeature.onCheckedChanged(context, v));
				break;
			case OPTION:
				ListItemSettingHelper.SetShowChevronRight(item, true);
				ListItemSettingHelper.SetOnClickListener(item, v -> settingFeature.onOptionClicked(v.getContext()));
				break;
			case LIST:
				// LIST requires a ListSelectionSettingFeature. The callback given to the bottom
				// sheet rewrites the row's state text with the newly selected title.
				var listSelectionSettingFeature = (ListSelectionSettingFeature) settingFeature;
				ListItemSettingHelper.SetStateSetting(item, listSelectionSettingFeature.getSelectedTitle());
				ListItemSettingHelper.SetOnClickListener(
						item,
						v -> BottomSheetListSelectionHelper.Show(v.getContext(), listSelectionSettingFeature, () -> {
							try {
								ListItemSettingHelper.SetStateSetting(item, listSelectionSettingFeature.getSelectedTitle());

							} catch (Exception e) {
								Logger.e(e);
							}
						}));
				break;
			case BUTTON:
				// Sides get 16dp margins and the top gets 8dp. At density 2.75 that is 44px and
				// 22px.
				int margin = dp(context, 16);
				var zButton = ZButtonHelper.CreateNew(context);
				ZButtonHelper.SetText(zButton, settingFeature.getTitle());
				ZButtonHelper.SetOnClickListener(zButton, v -> settingFeature.onOptionClicked(v.getContext()));
				var lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
				lp.setMargins(margin, dp(context, 8), margin, 0);
				((View) zButton).setLayoutParams(lp);
				// Returns the button in place of the row, so setEnabled below is not applied to
				// BUTTON or TEXT items.
				return (View) zButton;
			case TEXT:
				var textView = new TextView(context);
				var textLp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
				textView.setLayoutParams(textLp);
				textView.setText(settingFeature.getTitle());
				textView.setTextSize(13.0f);
				int textPad = dp(context, 16);
				textView.setPadding(textPad, dp(context, 8), textPad, dp(context, 8));

				if (textColor != null) {
					textView.setTextColor(textColor);
				}
				textView.setAlpha(0.7f);
				if (settingFeature instanceof TextLabel && ((TextLabel) settingFeature).isCentered()) {
					textView.setGravity(Gravity.CENTER);
				}
				return textView;
		}

		// Only the SWITCH, CHECKBOX, OPTION and LIST types reach this line.
		item.setEnabled(settingFeature.getEnabled());
		return item;
	}
    //endregion

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only if the input method service is available.
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public abstract void installHooks() throws ClassNotFoundException;

	/**
	 * The search is depth-first in child order and returns the first TextView, including the view
	 * itself. It returns null when no TextView is present.
	 */
	public static TextView findTitleTextView(View v) {
		if (v instanceof TextView) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				TextView tv = findTitleTextView(vg.getChildAt(i));
				if (tv != null) return tv;
			}
		}
		return null;
	}

	public static View createSeparator(Context context) {
		View v = new View(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (10 * context.getResources().getDisplayMetrics().density)
		);
		v.setLayoutParams(lp);
		v.setBackgroundColor(Color.TRANSPARENT);
		return v;
	}

	public static int dp(Context context, int dp) {
		// The cast truncates; 16dp at density 1.33 gives 21.28, which becomes 21px.
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

}
