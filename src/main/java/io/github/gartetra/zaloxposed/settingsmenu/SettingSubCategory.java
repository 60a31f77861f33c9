/*
 * Middle level of the settings tree: a titled group of features inside a category, with a
 * translated title and no description.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

import io.github.gartetra.zaloxposed.utilities.S;

import java.util.List;

public final class SettingSubCategory implements ISettingItem {
    private final String key;

    private final List<SettingFeature> features;

    public List<SettingFeature> getFeatures() {
        return features;
    }

    @Override
    public String getTitle() {
        return S.tr(key);
    }

    @Override
    public String getDescription() {
        // Always returns the empty string; only the title comes from a key.
        return "";
    }

    public SettingSubCategory(String key, List<SettingFeature> features) {
        this.key = key;
        // The feature list is kept by reference, so later changes made by the caller show through
        // getFeatures.
        this.features = features;
    }
}
