package com.welnonex.mobile;

/** Compile-time build constants. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.welnonex.mobile.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0.27";
    public static final int VERSION_CODE = 27;
}
