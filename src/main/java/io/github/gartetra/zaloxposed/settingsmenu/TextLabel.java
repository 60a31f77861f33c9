/*
 * A line of plain text in the settings menu, shown dimmed and, when centered, in the middle.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

public final class TextLabel extends SettingFeature {
    private final boolean centered;

    public TextLabel(String titleKey, boolean centered) {
        super(titleKey, "", FeatureConfigType.TEXT);
        this.centered = centered;
    }

    public boolean isCentered() {
        return centered;
    }
}
