/*
 * A toggle setting backed by one config key: loading reads the stored value into the current
 * state, and toggling writes the new value back and updates the state.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

import io.github.gartetra.zaloxposed.utilities.Config;

public class BooleanSettingFeature extends SettingFeature {

    private final String configKey;

    public BooleanSettingFeature(String titleKey, String descKey, String configKey, FeatureConfigType type) {
        super(titleKey, descKey, type);

        this.configKey = configKey;

        // A stored value that is neither null nor Boolean leaves currentState unchanged.
        setOnLoadListener((feature, context) -> {
            var checked = Config.get(configKey, false);
            if (checked == null || checked instanceof Boolean)
                currentState = checked;
        });

        // The value is written to config first and then copied into the state, so getCurrentState
        // matches what was saved.
        setOnCheckedChangedListener((feature, context, checked) -> {
            Config.set(configKey, checked);
            currentState = checked;
        });
    }
}
