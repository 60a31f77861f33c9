/*
 * A numeric setting tied to one config key: loading copies a stored number into the current state,
 * and field edits are written to config and copied into the state.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

import io.github.gartetra.zaloxposed.utilities.Config;

public final class NumberSettingFeature extends SettingFeature {

    private final String configKey;

    public NumberSettingFeature(String titleKey, String descKey, String configKey) {
        super(titleKey, descKey, FeatureConfigType.NUMBER);

        this.configKey = configKey;

        setOnLoadListener((feature, context) -> {
            // Only null or a Number is accepted into currentState; any other stored value leaves
            // the state unchanged.
            var stored = Config.get(configKey, false);
            if (stored == null || stored instanceof Number)
                currentState = stored;
        });

        // Config is written before the state is updated, the same order the toggle settings use.
        setOnFieldValueChangedListener((feature, context, value) -> {
            Config.set(configKey, value);
            currentState = value;
        });
    }
}
