/*
 * Shared constants and small helpers used across the screens. It holds the folder and file-name
 * prefixes for recordings, screenshots and edited videos, the intent key for a video path, the
 * time stamp pattern for output names and the speed labels the fast and slow screens compare. The
 * selected_* statics carry the item the user last picked from one screen to the next. The helpers
 * format times and sizes, read a media duration, remove a cancelled output and apply the screen
 * transitions.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppConstants {

    /**
     * Folder names: recordings go to Movies/APP_FOLDER_NAME, edited videos to a child folder of it,
     * screenshots to DCIM/APP_FOLDER_NAME/SCREENSHOT_FOLDER_NAME and voice recordings to the app's
     * own files folder.
     */
    public static final String APP_FOLDER_NAME = "ScreenRecord";
    public static final String EDITED_VIDEO_FOLDER_NAME = "EditedVideos";
    public static final String RECORD_FOLDER_NAME = "VoiceRecords";
    public static final String SCREENSHOT_FOLDER_NAME = "Screenshots";

    /**
     * Output name prefixes; each tool adds a TIME_FORMAT stamp and ".mp4".
     */
    public static final String MUTE_VIDEO_NAME = "Mute_";
    public static final String CROP_VIDEO_NAME = "Crop_";
    public static final String FAST_FORWARD_VIDEO_NAME = "FastForward_";
    public static final String SLOW_MOTION_VIDEO_NAME = "SlowMotion_";
    public static final String RECORD_VIDEO_NAME = "VoiceOver_";
    public static final String MODIFY_AUDIO_VIDEO_NAME = "ModifyAudio_";

    public static final String KEY_VIDEO_PATH = "video_path";
    public static final String TIME_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * Speed labels; the fast forward and slow motion screens switch on these exact strings.
     */
    public static final String SPEED_2_0_x = "2.0x";
    public static final String SPEED_3_0_x = "3.0x";
    public static final String SPEED_4_0_x = "4.0x";
    public static final String SPEED_6_0_x = "6.0x";
    public static final String SPEED_8_0_x = "8.0x";

    /**
     * The item last picked in a list, read by the screen opened next.
     */
    public static String selected_video_path = "";
    public static String selected_photo_path = "";
    public static String selected_audio_path = "";
    public static int selected_audio_duration = 0;

    /**
     * Milliseconds as "mm:ss", e.g. 65000 gives "01:05" and 0 gives "00:00".
     */
    public static String formatTimeUnit(long millis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Duration in milliseconds from the media's metadata, or 0 when it can't be read.
     */
    public static long getDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Byte count as a short label: "120 KB", "1.5 MB" or "2.1 GB".
     */
    public static String getStringSizeLengthFile(long size) {
        DecimalFormat df = new DecimalFormat("0.#");
        float size_kb = 1024.0f;
        float size_mb = size_kb * size_kb;
        float size_gb = size_mb * size_kb;
        if (size < size_mb) {
            return df.format(size / size_kb) + " KB";
        } else if (size < size_gb) {
            return df.format(size / size_mb) + " MB";
        } else {
            return df.format(size / size_gb) + " GB";
        }
    }

    /**
     * Text after the last separator, e.g. "mp3" from "/a/b.mp3"; empty when there is none.
     */
    public static String substringAfterLast(String str, String separator) {
        int pos = str.lastIndexOf(separator);
        if (pos == -1) {
            return "";
        }
        return str.substring(pos + separator.length());
    }

    /**
     * Removes a partly written output: the file itself and its media store row, if one exists.
     */
    public static void deleteCancelFile(Context context, String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        Uri files_uri = MediaStore.Files.getContentUri("external");
        Cursor cursor = context.getContentResolver().query(files_uri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                context.getContentResolver().delete(ContentUris.withAppendedId(files_uri, id), null, null);
            }
            cursor.close();
        }
    }

    /**
     * True from Android 11 (API 30) on, where the write storage permission is no longer needed.
     */
    public static boolean isSdkHigherThan29() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    public static void overridePendingTransitionEnter(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void overridePendingTransitionExit(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
