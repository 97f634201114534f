package se.pelridex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "se.pelridex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 50;
    public static final String VERSION_NAME = "0.6.10-code50";
    public static final String AUTH_PROVIDER_ORIGIN = "https://auth-provider.example";
    public static final String GOOGLE_WEB_CLIENT_ID =
            "GOOGLE_WEB_CLIENT_ID_PLACEHOLDER";
}
