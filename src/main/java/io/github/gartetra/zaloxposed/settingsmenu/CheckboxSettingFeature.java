/*
 * A Boolean setting stored under a config key and reported with the CHECKBOX type.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

public final class CheckboxSettingFeature extends BooleanSettingFeature {

    public CheckboxSettingFeature(String titleKey, String descKey, String configKey) {
        super(titleKey, descKey, configKey, FeatureConfigType.CHECKBOX);
    }
}
