/*
 * A setting that picks one value from a fixed list of selections, each a translated title paired
 * with a stored value. Loading finds the selection whose value equals the config value and falls
 * back to the first entry. select updates the index and state and writes the chosen value to
 * config. Both paths set index and currentState together, so getSelected and getCurrentState
 * agree.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

import io.github.gartetra.zaloxposed.utilities.Config;
import io.github.gartetra.zaloxposed.utilities.S;

import java.util.List;
import java.util.Objects;

public final class ListSelectionSettingFeature extends SettingFeature {

    private final String configKey;

    private List<Selection> selections;
    /**
     * -1 means nothing is selected yet; getSelected throws IndexOutOfBoundsException until onLoad
     * or select sets the index.
     */
    private int index = -1;

    public ListSelectionSettingFeature(String titleKey, String descKey, String configKey, List<Selection> selections) {
        super(titleKey, descKey, FeatureConfigType.LIST);

        this.configKey = configKey;
        this.selections = selections;

        // currentState is not cleared before the search, so a repeated load that finds no match
        // keeps the earlier selection instead of falling back to index 0.
        setOnLoadListener((feature, context) -> {
            var value = Config.get(configKey, null);

            for (int i = 0; i < selections.size(); i++) {
                var selection = selections.get(i);

                // Objects.equals lets a null config value match a selection whose value is null.
                // For example, a stored 2 against values [1, 2, 3] picks index 1.
                if (Objects.equals(selection.value, value)) {
                    this.currentState = selection;
                    this.index = i;
                    break;
                }
            }

            // A missing or unmatched value falls back to index 0. An empty list leaves the index
            // at -1 and the state null.
            if (this.currentState == null && !selections.isEmpty()) {
                this.index = 0;
                this.currentState = selections.get(0);
            }
        });
    }

    public static class Selection {
        private final String titleKey;
        private final Object value;

        public Selection(String titleKey, Object value) {
            this.titleKey = titleKey;
            this.value = value;
        }

        public String getTitle() { return S.tr(titleKey); }
        public Object getValue() { return value; }
    }

    /**
     * An out-of-range index is ignored and leaves the state and config untouched.
     */
    public void select(int index) {
        if (index >= 0 && index < selections.size()) {
            this.index = index;
            this.currentState = selections.get(index);
            // The value written is read back from the selection just stored, so config, index and
            // state all refer to the same entry.
            Config.set(this.configKey, getSelected().getValue());
        }
    }

    public List<Selection> getSelections() { return selections; }
    public int getSelectedIndex() { return index; }

    /**
     * Throws while the index is still -1 or beyond the list.
     */
    public Selection getSelected() { return selections.get(index); }
    public String getSelectedTitle() { return getSelected().getTitle(); }
    public Object getSelectedValue() { return getSelected().getValue(); }
}
