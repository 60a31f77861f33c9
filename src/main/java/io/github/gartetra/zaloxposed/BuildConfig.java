package io.github.gartetra.zaloxposed;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.gartetra.zaloxposed";

    public static final int MODULE_VERSION_CODE = 136;
    public static final int VERSION_CODE = 136;
    public static final String VERSION_NAME = "1.1.1";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

}
