/*
 * An item with no content: its title and description are both empty.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

public class Separator implements ISettingItem {

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
