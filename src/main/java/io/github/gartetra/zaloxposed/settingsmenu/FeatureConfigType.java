/*
 * Kinds of setting entries that each SettingFeature reports through getConfigType.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

public enum FeatureConfigType {
    OPTION, SWITCH, CHECKBOX, NUMBER, LIST, BUTTON, TEXT
}
