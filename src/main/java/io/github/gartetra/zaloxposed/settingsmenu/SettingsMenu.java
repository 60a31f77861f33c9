/*
 * The module's settings menu: top-level items in display order. A category opens its
 * sub-categories on a screen of their own; features, buttons and labels show in place.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

import io.github.gartetra.zaloxposed.hooks.functional.ConfigImportExportHook;
import io.github.gartetra.zaloxposed.microg.MicroGVariant;
import io.github.gartetra.zaloxposed.utilities.Config;

import java.util.ArrayList;
import java.util.List;

public final class SettingsMenu {
    /**
     * The list is built on the first call and returned as the same immutable list afterwards.
     * Because getSettingItems is synchronized, two callers cannot both build it.
     */
    private static List<ISettingItem> settingItems;

    private SettingsMenu() {}

    public static synchronized List<ISettingItem> getSettingItems() {
        if (settingItems != null) return settingItems;

        // There is one selection per available MicroG variant, in the order availableVariants
        // lists them. Each pairs the variant's display name with its id, the value the list
        // feature below works with under SELECTED_MICROG_VARIANT_ID.
        List<ListSelectionSettingFeature.Selection> variants = new ArrayList<>();
        for (MicroGVariant variant : MicroGVariant.availableVariants)
            variants.add(new ListSelectionSettingFeature.Selection(variant.displayName, variant.id));

        // Each boolean and list feature gets a Config key constant as its third argument, and its
        // title key is the same text, e.g. "enableChatHead". The import and export lambdas ignore
        // the feature argument and use only the context.
        settingItems = List.of(
                new SettingCategory("catFeatures", "catFeaturesDesc", List.of(
                        new SettingSubCategory("subChatHead", List.of(
                                new BooleanSettingFeature("enableChatHead", "enableChatHeadDesc", Config.ENABLE_CHAT_HEAD, FeatureConfigType.SWITCH))),
                        new SettingSubCategory("subMicroG", List.of(
                                new BooleanSettingFeature("enableMicroG", "enableMicroGDesc", Config.ENABLE_MICROG, FeatureConfigType.SWITCH),
                                new ListSelectionSettingFeature("microGVariant", "microGVariantDesc", Config.SELECTED_MICROG_VARIANT_ID, variants))))),
                new Separator(),
                new OptionSettingFeature("importConfig", "importConfigDesc", (feature, context) -> ConfigImportExportHook.ImportUsingFilePicker(context)),
                new Button("exportConfig", (feature, context) -> ConfigImportExportHook.ExportToDownloadFolder(context)),
                new TextLabel("restartNote", true));
        return settingItems;
    }
}
