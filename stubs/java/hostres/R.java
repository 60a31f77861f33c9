/*
 * Stand-in for the host messenger app, which cannot be had here; small, and only what the module looks up or calls.
 * The host app's generated resource ids, in the shape that ResourceHelper looks for.
 */
package hostres;

public final class R {
    public static final class drawable {
        public static int extension_24px = 0x7f080001;
    }

    public static final class string {
        public static int setting_title = 0x7f140001;
        public static int str_title_setting_private = 0x7f140002;
        public static int str_getPrivacySettings_fromServer_fail = 0x7f140003;
    }
}
