package com.fenriza.notify;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.fenriza.notify";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.9.0-alpha.1";
    public static final int VERSION_CODE = 2;
    public static final String DEFAULT_API_BASE_URL = "https://notify-hub.example";
    public static final String DEFAULT_HQ_URL = "https://notify-hub.example/";
    public static final boolean HAS_GOOGLE_SERVICES = true;
}
