package mobi.drasanor.screenrecord.videoeditor.rs;

public final class BuildConfig {
    public static final String APPLICATION_ID = "mobi.drasanor.screenrecord.videoeditor.rs";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.2";
}
