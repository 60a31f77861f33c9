/*
 * Base for one configurable entry in the settings menu: it keeps translation keys, a config type,
 * an enabled flag, a current state and five optional callbacks. Callers drive it through the
 * public dispatch methods. Each of these forwards to its registered listener, passing this
 * feature, and does nothing when no listener is set. Subclasses register listeners in their
 * constructors and write currentState. The field is package-private, so only classes in this
 * package can assign it.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

import android.content.Context;
import android.widget.LinearLayout;

import io.github.gartetra.zaloxposed.utilities.S;

public class SettingFeature implements ISettingItem {

    private final String titleKey;
    private final String descKey;
    private final FeatureConfigType configType;

    /**
     * Keys are stored untranslated; getTitle and getDescription translate them on each call.
     */
    public SettingFeature(String titleKey, String descKey, FeatureConfigType configType) {
        this.titleKey = titleKey;
        this.descKey = descKey;
        this.configType = configType;
    }

    @Override
    public String getTitle() {
        return S.tr(titleKey);
    }

    @Override
    public String getDescription() {
        return S.tr(descKey);
    }

    public FeatureConfigType getConfigType() {
        return configType;
    }


    ////////////////////////////////////////////// * LISTENERS * ////////////////////////////////////////////////////


    private OnAddAdditionalViewsListener onAddAdditionalViews;
    /**
     * Each slot holds at most one listener, so calling a setter again replaces the earlier
     * listener instead of adding to it.
     */
    private OnCheckedChangedListener onCheckedChanged;
    private OnOptionClickListener onOptionClicked;
    private OnFieldValueChangedListener onFieldValueChanged;
    private OnLoadListener onLoad;

    public interface OnAddAdditionalViewsListener {
        void onAddAdditionalViews(SettingFeature feature, LinearLayout root);
    }

    /**
     * Setters return this so calls can be chained, but the declared type is SettingFeature rather
     * than the subclass.
     */
    public SettingFeature setOnAddAdditionalViewsListener(OnAddAdditionalViewsListener onAddAdditionalViews) {
        this.onAddAdditionalViews = onAddAdditionalViews;
        return this;
    }

    public interface OnCheckedChangedListener {
        void onCheckedChanged(SettingFeature feature, Context context, boolean isChecked);
    }

    public SettingFeature setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        this.onCheckedChanged = listener;
        return this;
    }

    public interface OnOptionClickListener {
        void onOptionClicked(SettingFeature feature, Context context);
    }

    public SettingFeature setOnOptionClickedListener(OnOptionClickListener listener) {
        this.onOptionClicked = listener;
        return this;
    }

    public interface OnFieldValueChangedListener {
        void onFieldValueChanged(SettingFeature feature, Context context, Object newValue);
    }

    public SettingFeature setOnFieldValueChangedListener(OnFieldValueChangedListener listener) {
        this.onFieldValueChanged = listener;
        return this;
    }

    public interface OnLoadListener {
        void onLoad(SettingFeature feature, Context context);
    }

    public SettingFeature setOnLoadListener(OnLoadListener listener) {
        this.onLoad = listener;
        return this;
    }


    /////////////
    // METHODS //
    /////////////


    Object currentState = null;

    /**
     * Null until a load or change sets it; afterwards it holds whatever the subclass stored, such
     * as a Boolean, a Number or a Selection.
     */
    public Object getCurrentState() { return currentState; }

    /**
     * Defaults to true. None of the dispatch methods below read this flag.
     */
    private boolean isEnabled = true;
    public boolean getEnabled() { return isEnabled; }

    /**
     * Returns this, like the listener setters, so it can be chained with them.
     */
    public SettingFeature setEnabled(boolean value) {
        this.isEnabled = value;
        return this;
    }

    /**
     * Lets a listener append extra views to the given layout; without a listener this does
     * nothing.
     */
    public void addAdditionalViews(LinearLayout root) {
        if (this.onAddAdditionalViews != null)
            this.onAddAdditionalViews.onAddAdditionalViews(this, root);
    }

    /**
     * BooleanSettingFeature's listener saves isChecked to config, so this call both persists the
     * value and updates the state.
     */
    public void onCheckedChanged(Context context, boolean isChecked) {
        if (this.onCheckedChanged != null)
            this.onCheckedChanged.onCheckedChanged(this, context, isChecked);
    }

    /**
     * Button and OptionSettingFeature register the listener for this through their constructors.
     */
    public void onOptionClicked(Context context) {
        if (this.onOptionClicked != null)
            this.onOptionClicked.onOptionClicked(this, context);
    }

    /**
     * NumberSettingFeature's listener saves newValue as given, so whatever is passed here goes
     * straight to config.
     */
    public void onFieldValueChanged(Context context, Object newValue) {
        if (this.onFieldValueChanged != null)
            this.onFieldValueChanged.onFieldValueChanged(this, context, newValue);
    }

    /**
     * Fills currentState from config in the subclasses that register a load listener; without a
     * listener the state stays as it was.
     */
    public void onLoad(Context context) {
        if (this.onLoad != null)
            this.onLoad.onLoad(this, context);
    }
}
