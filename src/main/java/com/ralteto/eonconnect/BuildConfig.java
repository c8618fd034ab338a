package com.ralteto.eonconnect;

/** The build constants Android's build would generate; version values match AndroidManifest.xml. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralteto.eonconnect";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "Production";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.0.10";
}
