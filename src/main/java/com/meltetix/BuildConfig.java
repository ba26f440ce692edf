package com.meltetix;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.meltetix.lite";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "freeFlavor";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "1.6.1";
}
