/*
 * An action-only setting of type BUTTON with no description, running the given listener on click.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

public final class Button extends SettingFeature {

    public Button(String titleKey, OnOptionClickListener listener) {
        super(titleKey, "", FeatureConfigType.BUTTON);

        setOnOptionClickedListener(listener);
    }
}
