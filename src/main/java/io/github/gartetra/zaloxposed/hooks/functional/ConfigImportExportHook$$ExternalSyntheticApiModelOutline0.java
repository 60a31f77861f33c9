/*
 * Declares an empty abstract class in this package that has no members of its own.
 */
package io.github.gartetra.zaloxposed.hooks.functional;

public abstract class ConfigImportExportHook$$ExternalSyntheticApiModelOutline0 {
}
