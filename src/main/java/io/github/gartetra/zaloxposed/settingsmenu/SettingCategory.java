/*
 * Top level of the settings tree. A category holds title and description keys and an ordered list
 * of subcategories, and each subcategory holds features.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

import io.github.gartetra.zaloxposed.utilities.S;

import java.util.List;

public final class SettingCategory implements ISettingItem {
    private final String keyTitle;
    private final String keyDesc;

    private final List<SettingSubCategory> subCategories;

    public List<SettingSubCategory> getSubCategories() {
        return subCategories;
    }

    @Override
    public String getTitle() {
        // The key is passed to S.tr on every call rather than translated once in the constructor.
        return S.tr(keyTitle);
    }

    @Override
    public String getDescription() {
        return S.tr(keyDesc);
    }

    public SettingCategory(String keyTitle, String keyDesc, List<SettingSubCategory> subCategories) {
        this.keyTitle = keyTitle;
        this.keyDesc = keyDesc;
        // The list is kept by reference, not copied, so later changes made by the caller show
        // through getSubCategories.
        this.subCategories = subCategories;
    }
}
