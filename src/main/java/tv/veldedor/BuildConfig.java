package tv.veldedor;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.prometheusplayer.trial";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.7";
    public static final int VERSION_CODE = 2;
    public static final boolean THEATER_EDITION = false;
    public static final boolean DEBRID_EDITION = false;
    public static final boolean DEBUG = false;
}
