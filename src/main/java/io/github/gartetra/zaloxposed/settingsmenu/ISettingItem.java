/*
 * Common interface for menu entries that expose a title and a description.
 */
package io.github.gartetra.zaloxposed.settingsmenu;

public interface ISettingItem {
    String getTitle();
    String getDescription();
}
