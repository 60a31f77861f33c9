/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * A settings row: title, subtitle, state text, and a switch, check box, tick or chevron at its end.
 */
package com.zing.zalo.zdesign.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class ListItemSetting extends RelativeLayout {
    private final TextView title, subtitle, state, tick, chevron;
    private final View divider;
    private final LinearLayout end;
    private CompoundButton control;
    private CompoundButton.OnCheckedChangeListener listener;

    public ListItemSetting(Context context) {
        this(context, null);
    }

    public ListItemSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(title = new TextView(context));
        texts.addView(subtitle = new TextView(context));
        addView(texts);
        end = new LinearLayout(context);
        end.addView(state = new TextView(context));
        end.addView(tick = new TextView(context));
        end.addView(chevron = new TextView(context));
        tick.setText("\u2713");
        chevron.setText("\u203A");
        tick.setVisibility(GONE);
        chevron.setVisibility(GONE);
        LayoutParams endParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        endParams.addRule(ALIGN_PARENT_END);
        addView(end, endParams);
        divider = new View(context);
        divider.setBackgroundColor(0xFFE0E0E0);
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        dividerParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(divider, dividerParams);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setSubtitle(CharSequence text) {
        subtitle.setText(text);
        subtitle.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public void setShowDivider(boolean show) {
        divider.setVisibility(show ? VISIBLE : GONE);
    }

    public void setStateSetting(CharSequence text) {
        state.setText(text);
    }

    public void setTick(boolean ticked) {
        tick.setVisibility(ticked ? VISIBLE : INVISIBLE);
    }

    public void setShowChevronRight(boolean show) {
        chevron.setVisibility(show ? VISIBLE : GONE);
    }

    public void setSwitch(boolean checked) {
        setControl(new Switch(getContext()), checked);
    }

    public void setCheckBox(boolean checked) {
        setControl(new CheckBox(getContext()), checked);
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
        if (control != null) control.setOnCheckedChangeListener(listener);
    }

    private void setControl(CompoundButton button, boolean checked) {
        if (control != null) end.removeView(control);
        control = button;
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
        end.addView(button);
        setOnClickListener(v -> button.toggle());
    }
}
