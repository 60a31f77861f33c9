/*
 * Values that name the module and switch its optional parts.
 */
package io.github.gartetra.zaloxposed;

import io.github.gartetra.zaloxposed.utilities.Config;
import io.github.gartetra.zaloxposed.utilities.S;

public final class MorpheConstants {
    private MorpheConstants() {}

    public static String getModuleName() {
        return S.tr("app_name");
    }

    public static boolean isEnableMicroG() {
        return Config.getEnableMicroG();
    }
}
