/*
 * Drives the recorded-videos list, the video preview and the editor tools as real Robolectric
 * activities, working on copies of a generated mp4 placed in the host's public Movies folder. A
 * test content provider registered under the media authority stands in for the media store: it
 * returns no rows and records the selection argument of every delete. Setup order matters: the
 * provider and storage root are prepared first, files are copied in with chosen modification
 * times, then the activity is built and loaded() waits for its background scan. Helpers tap rows
 * and popup menu items, unwrap the share chooser and answer the confirm dialog, and other test
 * classes reuse the package-visible ones.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 5, 6 and 8: the videos list, the video preview and the editor tools, as the launcher reaches them. */
@RunWith(RobolectricTestRunner.class)
public class VideosListTest {

    /** The host's media provider for these tests: no rows, and it keeps the paths it was asked to delete. */
    public static class MediaRows extends ContentProvider {
        /**
         * Filled by delete and compared with absolute file paths by the delete tests.
         */
        final List<String> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() { return true; }

        /**
         * Every query gets an empty cursor with only an _id column, so any lookup finds nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(new String[]{"_id"}); }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return uri; }

        /**
         * Takes the first selection argument as the deleted path, so a call without arguments
         * would throw. It always reports one row removed.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) { deleted.add(args[0]); return 1; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Where the recorded tab reads its files. The edited folder sits inside it.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), AppConstants.APP_FOLDER_NAME);
    private final File edited = new File(folder, AppConstants.EDITED_VIDEO_FOLDER_NAME);
    private MediaRows media;

    @Before
    public void setUp() throws Exception {
        // media is the MediaStore authority, so the app's content resolver calls reach this
        // provider.
        media = Robolectric.setupContentProvider(MediaRows.class, "media");
        deviceStorage();
    }

    /** Puts the host's public folders under its external storage root, as on a device; drops FileProvider's cached roots. */
    static void deviceStorage() throws Exception {
        // Makes the external storage root the parent of Movies, as on a device. This is what lets
        // FileProvider's external-path roots resolve to a movies/ URI segment.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParentFile().toPath());
        // FileProvider keeps its path strategies in a static cache. Clearing it makes the next URI
        // use the root set above rather than one cached by an earlier test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Releases the Glide singleton so each test's activities start with a fresh one.
        Glide.tearDown();
    }

    /**
     * Static, so the clip is generated once per run and copied for every test.
     */
    private static File made;

    /** A copy of one 2 s clip (made once per run), fed to the host's metadata, with the given time. */
    private static File video(File dir, String name, long modified) throws Exception {
        if (made == null) {
            // The clip lasts 2 seconds, which is why durations are expected as "00:02".
            made = TestMedia.video(new File(Files.createTempDirectory("t3clip").toFile(), "clip.mp4"), 2);
        }
        File file = new File(dir, name);
        dir.mkdirs();
        // Files.copy fails if the target already exists, so a test must not reuse a name in the
        // same folder.
        Files.copy(made.toPath(), file.toPath());
        // Registers the copy with the host's metadata so its duration can be read.
        TestMedia.feed(file);
        // Sorting is by modification time, and setLastModified returns false when it fails, so a
        // failure would otherwise go unnoticed.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private RecordedVideosActivity openList() throws Exception {
        // setup() runs create, start and resume, so the scan has already begun when this returns.
        RecordedVideosActivity list = Robolectric.buildActivity(RecordedVideosActivity.class, new Intent(app, RecordedVideosActivity.class)).setup().get();
        loaded(list);
        return list;
    }

    /** Waits for the background scan's result, then lets the grid lay out its rows. */
    static void loaded(Activity activity) throws Exception {
        View loader = activity.findViewById(R.id.lottie_animation_view);
        // Polls for up to 10 s until the loading animation is hidden, which happens once the scan
        // result has been applied.
        TestMedia.idleUntil(() -> loader.getVisibility() == View.GONE, 10000);
        // An extra 100 ms of main looper time lets the RecyclerView lay out its rows. Without it,
        // row() could find no view holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static View row(Activity activity, int rvId, int position) {
        // If the row at that position is not laid out, findViewHolderForAdapterPosition returns
        // null and this throws.
        return ((RecyclerView) activity.findViewById(rvId)).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the menu of the first row, then the item of the popup menu through its list, as a finger does. */
    static void menu(Activity activity, int rvId, int menuViewId, int itemId) {
        row(activity, rvId, 0).findViewById(menuViewId).performClick();
        // The popup menu's items are shown in a ListView inside the application's latest
        // PopupWindow.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // Passing position as the id as well is enough for the click listener to resolve
                // the MenuItem.
                list.performItemClick(null, i, i);
                // Runs the work the item click posted before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    static Intent shared(Activity activity) {
        // getNextStartedActivity consumes the intent, so each call returns the next activity
        // started. Sharing is expected as an ACTION_SEND wrapped in a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    static void confirm(boolean yes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Either button is expected to close the dialog, which the next line checks.
        dialog.findViewById(yes ? R.id.dialog_conform_btn_yes : R.id.dialog_conform_btn_no).performClick();
        assertFalse(dialog.isShowing());
    }

    // Job 5: both tabs list their folder newest first with name, duration and size; a tap opens the preview.
    @Test
    public void tabsListTheirFoldersNewestFirstAndTapOpensPreview() throws Exception {
        long now = System.currentTimeMillis();
        File older = video(folder, "older.mp4", now - 60000);
        File newer = video(folder, "newer.mp4", now - 30000);
        File cut = video(edited, "Mute_cut.mp4", now);
        // Makes the edited subfolder the newest entry in the recorded folder. If folders were
        // listed as rows it would come first, so the count of two shows it is skipped.
        assertTrue(edited.setLastModified(now + 60000));

        RecordedVideosActivity list = openList();
        RecyclerView recorded = list.findViewById(R.id.videos_rv_recorded);
        assertEquals(2, recorded.getAdapter().getItemCount());
        View first = row(list, R.id.videos_rv_recorded, 0);
        assertEquals("newer.mp4", text(first, R.id.row_videos_txt_video_name));
        assertEquals("00:02", text(first, R.id.row_videos_txt_duration));
        // The list shows whole kilobytes by integer division, for example 5000 bytes gives "4 KB".
        assertEquals(newer.length() / 1024 + " KB", text(first, R.id.row_videos_txt_size));
        assertEquals("older.mp4", text(row(list, R.id.videos_rv_recorded, 1), R.id.row_videos_txt_video_name));
        assertEquals(View.GONE, list.findViewById(R.id.videos_lbl_no_data).getVisibility());

        // A tap on the row body starts the preview with the file's absolute path.
        first.findViewById(R.id.row_videos_rel_main).performClick();
        Intent preview = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), preview.getStringExtra(AppConstants.KEY_VIDEO_PATH));

        ((ViewGroup) list.findViewById(R.id.videos_flip_tabs)).getChildAt(1).performClick();
        loaded(list);
        // The recorded grid is hidden while the edited tab is shown.
        assertEquals(View.GONE, recorded.getVisibility());
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.videos_rv_edited)).getAdapter().getItemCount());
        View only = row(list, R.id.videos_rv_edited, 0);
        assertEquals(cut.getName(), text(only, R.id.row_videos_txt_video_name));
        assertEquals("00:02", text(only, R.id.row_videos_txt_duration));
    }

    // An empty recorded folder and a missing edited folder each show their own empty label.
    @Test
    public void emptyOrMissingFolderShowsTheTabsLabel() throws Exception {
        // The recorded folder exists but is empty, and the edited folder is never created, so each
        // tab's empty case is covered.
        assertTrue(folder.mkdirs());
        RecordedVideosActivity list = openList();
        TextView label = list.findViewById(R.id.videos_lbl_no_data);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("No recorded videos available!", label.getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.videos_rv_recorded).getVisibility());

        ((ViewGroup) list.findViewById(R.id.videos_flip_tabs)).getChildAt(1).performClick();
        loaded(list);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("No edited videos available!", label.getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.videos_rv_edited).getVisibility());
    }

    // The row menu: view, share through the FileProvider, delete with cancel and with confirm.
    @Test
    public void rowMenuViewsSharesAndDeletesAfterConfirm() throws Exception {
        long now = System.currentTimeMillis();
        File older = video(folder, "older.mp4", now - 60000);
        File newer = video(folder, "newer.mp4", now);
        RecordedVideosActivity list = openList();

        menu(list, R.id.videos_rv_recorded, R.id.row_videos_rel_menu, R.id.popup_video_item_view);
        // View opens the preview for the first row, which is the newest file.
        assertEquals(newer.getAbsolutePath(), shadowOf(list).getNextStartedActivity().getStringExtra(AppConstants.KEY_VIDEO_PATH));

        menu(list, R.id.videos_rv_recorded, R.id.row_videos_rel_menu, R.id.popup_video_item_share);
        Intent send = shared(list);
        assertEquals("video/*", send.getType());
        // The URI is built from the package name plus ".fileprovider", the movies root name and
        // the path below Movies. It only matches when deviceStorage() has set the root.
        assertEquals(Uri.parse("content://" + app.getPackageName() + ".fileprovider/movies/" + AppConstants.APP_FOLDER_NAME + "/newer.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(list, R.id.videos_rv_recorded, R.id.row_videos_rel_menu, R.id.popup_video_item_delete);
        // Answering no must leave the file in place.
        confirm(false);
        assertTrue(newer.exists());

        menu(list, R.id.videos_rv_recorded, R.id.row_videos_rel_menu, R.id.popup_video_item_delete);
        confirm(true);
        assertFalse(newer.exists());
        // Exactly one delete reached the provider, carrying the file's path.
        assertEquals(List.of(newer.getAbsolutePath()), media.deleted);
        // The list rescans after a delete, so it waits again before counting rows.
        loaded(list);
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.videos_rv_recorded)).getAdapter().getItemCount());
        assertEquals(older.getName(), text(row(list, R.id.videos_rv_recorded, 0), R.id.row_videos_txt_video_name));
    }

    // Jobs 5 and 8: edit stays when storage and microphone are denied, opens the tools once they are allowed, each tool gets the path.
    @Test
    public void editNeedsPermissionsThenEachToolGetsThePath() throws Exception {
        File clip = video(folder, "clip.mp4", System.currentTimeMillis());
        RecordedVideosActivity list = openList();
        View edit = row(list, R.id.videos_rv_recorded, 0).findViewById(R.id.row_videos_rel_edit);

        edit.performClick();
        // Both permissions are requested in one request, in this order.
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
                List.of(shadowOf(list).getLastRequestedPermission().requestedPermissions));
        // Guards the premise of this test: the storage permission can only be granted while the
        // target stays at 32.
        assertEquals("Android 13+ never grants READ_EXTERNAL_STORAGE to a later target", 32, list.getApplicationInfo().targetSdkVersion);
        // A denial starts nothing and leaves the list open.
        StartTest.answerPermissions(list, false);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(list.isFinishing());

        // Each click asks again, so a later grant can still open the tools.
        edit.performClick();
        StartTest.answerPermissions(list, true);
        Intent tools = shadowOf(list).getNextStartedActivity();
        assertEquals(EditorToolsActivity.class.getName(), tools.getComponent().getClassName());

        // Building the tools screen from the captured intent carries its path extra over.
        EditorToolsActivity editor = Robolectric.buildActivity(EditorToolsActivity.class, tools).setup().get();
        // rows and screens are parallel arrays: clicking rows[i] must start screens[i] with the
        // same path.
        int[] rows = {R.id.editor_lin_record_voice, R.id.editor_lin_mute_video, R.id.editor_lin_change_music,
                R.id.editor_lin_crop_video, R.id.editor_lin_fast_forward, R.id.editor_lin_slow_motion};
        Class<?>[] screens = {RecordingVoiceVideoActivity.class, MuteVideoActivity.class, ModifyAudioActivity.class,
                VideoCropActivity.class, FastForwardVideoActivity.class, SlowMotionVideoActivity.class};
        for (int i = 0; i < rows.length; i++) {
            editor.findViewById(rows[i]).performClick();
            Intent tool = shadowOf(editor).getNextStartedActivity();
            assertEquals(screens[i].getName(), tool.getComponent().getClassName());
            assertEquals(clip.getAbsolutePath(), tool.getStringExtra(AppConstants.KEY_VIDEO_PATH));
        }
    }

    // Job 6: the preview shows name and size, seeks, plays and pauses with the seek updates, shares and deletes.
    @Test
    public void previewShowsPlaysSeeksSharesAndDeletes() throws Exception {
        File clip = video(folder, "clip.mp4", System.currentTimeMillis());
        RecordedVideosActivity list = openList();
        row(list, R.id.videos_rv_recorded, 0).findViewById(R.id.row_videos_rel_main).performClick();
        // The preview is built from the intent the list just started, so it gets the list's path
        // extra.
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();

        assertEquals("clip.mp4", ((TextView) preview.findViewById(R.id.video_preview_txt_video_name)).getText().toString());
        String size = ((TextView) preview.findViewById(R.id.video_preview_txt_video_size)).getText().toString();
        assertTrue(size, size.endsWith(" KB"));
        // The preview's size may carry decimals, unlike the list's whole kilobytes. The 0.06
        // tolerance accepts a value rounded to one decimal place.
        assertEquals(clip.length() / 1024f, Float.parseFloat(size.replace(" KB", "")), 0.06f);

        VideoView player = preview.findViewById(R.id.video_preview_video_view);
        ShadowVideoView shadowPlayer = shadowOf(player);
        assertEquals(clip.getAbsolutePath(), shadowPlayer.getVideoPath());
        // The shadow decodes nothing, so the duration is set by hand and the prepared callback
        // fired directly to fill the end-time label.
        shadowPlayer.setDuration(2000);
        shadowPlayer.getOnPreparedListener().onPrepared(null);
        assertEquals("00:02", ((TextView) preview.findViewById(R.id.video_preview_txt_end_time)).getText().toString());

        SeekBar seek = preview.findViewById(R.id.video_preview_video_seekbar);
        seek.setProgress(1500);
        // Setting progress alone does not seek. The seek happens when tracking stops, and 1500 ms
        // is shown truncated as "00:01".
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals("00:01", ((TextView) preview.findViewById(R.id.video_preview_txt_start_time)).getText().toString());
        assertEquals(1500, player.getCurrentPosition());

        ImageView icon = preview.findViewById(R.id.video_preview_img_play_pause);
        View playPause = preview.findViewById(R.id.video_preview_rel_play_pause);
        playPause.performClick();
        assertEquals(ShadowVideoView.START, shadowPlayer.getCurrentVideoState());
        assertEquals(R.drawable.ic_video_preview_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // 600 ms of looper time lets the periodic seek update run and post itself again while
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(preview.video_seek_handler.hasCallbacks(preview.seek_video_runnable));
        playPause.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowPlayer.getCurrentVideoState());
        assertEquals(R.drawable.ic_video_preview_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Pausing must remove the pending seek update, not just stop the player.
        assertFalse(preview.video_seek_handler.hasCallbacks(preview.seek_video_runnable));

        preview.findViewById(R.id.video_preview_rel_share).performClick();
        Intent send = shared(preview);
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("content://" + app.getPackageName() + ".fileprovider/movies/" + AppConstants.APP_FOLDER_NAME + "/clip.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        preview.findViewById(R.id.video_preview_rel_delete).performClick();
        confirm(true);
        assertFalse(clip.exists());
        assertEquals(List.of(clip.getAbsolutePath()), media.deleted);
        // Deleting from the preview also finishes the activity.
        assertTrue(preview.isFinishing());
    }
}
