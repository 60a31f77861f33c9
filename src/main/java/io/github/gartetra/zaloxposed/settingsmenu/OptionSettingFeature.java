/*
 * A clickable setting of type OPTION, with a title and description, that runs the given listener.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

public final class OptionSettingFeature extends SettingFeature {

    public OptionSettingFeature(String titleKey, String descKey, OnOptionClickListener listener) {
        super(titleKey, descKey, FeatureConfigType.OPTION);

        setOnOptionClickedListener(listener);
    }
}
