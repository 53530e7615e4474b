/*
 * Drives the change-music job under Robolectric, from the editor's button through the MP3 picker
 * to the saved file and its preview. The nested provider is registered under the "media" authority
 * before each test and builds its audio rows from the static ROWS list, so each test decides what
 * the picker finds by filling ROWS first. The tests follow each started Intent by hand, build the
 * next activity from it, and pass the picker's result back to the tool. The saved file is then
 * checked for stream count, frame count, duration and loudness.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.drasanor.screenrecord.videoeditor.rs.adapters.AudioListAdapter;

/** The change-music job: the MP3 picker and the save that replaces the video's sound. */
@RunWith(RobolectricTestRunner.class)
public class ModifyAudioTest {

    /** The host's media store for these tests: the audio rows given in ROWS (null: the query fails). */
    public static class Media extends ContentProvider {
        /**
         * Static, so it is shared by the provider and the test and outlives a single test;
         * registerMedia resets it each time, and setting it to null makes query return null.
         */
        static List<File> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null cursor is how these tests make the store's query fail; the picker must still
            // end on its empty label.
            if (ROWS == null) {
                return null;
            }
            // Projection, selection, arguments and sort order are all ignored, so every row comes
            // back with just these three columns, in ROWS order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE});
            for (int i = 0; i < ROWS.size(); i++) {
                String name = ROWS.get(i).getName();
                // Ids start at 1, and the title is the file name up to its first dot, so
                // "Tape.mp3.m4a" gives "Tape"; a name with no dot would make substring(0, -1)
                // throw.
                cursor.addRow(new Object[]{i + 1, ROWS.get(i).getAbsolutePath(), name.substring(0, name.indexOf('.'))});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Public Music folder, where the tests write the audio files they list in ROWS.
     */
    private final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

    @Before
    public void registerMedia() {
        // Without this reset, rows added by an earlier test, or the null from the failed-query
        // test, would carry into this one.
        Media.ROWS = new ArrayList<>();
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** Opens the picker as ModifyAudioActivity starts it and waits until its list or empty label shows. */
    private static AudioListActivity openPicker(Intent intent) throws Exception {
        AudioListActivity picker = Robolectric.buildActivity(AudioListActivity.class, intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.audios_rv_data);
        View empty = picker.findViewById(R.id.audios_lbl_no_data);
        // Loading may finish later, so this waits for either a set adapter or a visible empty
        // label, whichever the load ends with.
        TestMedia.idleUntil(() -> list.getAdapter() != null || empty.getVisibility() == View.VISIBLE, 10000);
        // Items get view holders only after a layout pass, so without this measure and layout,
        // findViewHolderForAdapterPosition in row would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return picker;
    }

    private static AudioListAdapter.AudioHolder row(AudioListActivity picker, int position) {
        RecyclerView list = picker.findViewById(R.id.audios_rv_data);
        // Returns null for a position that did not get a holder in the 480x800 layout.
        return (AudioListAdapter.AudioHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** Guards the whole job: editor -> change music -> pick an MP3 -> save -> preview of the whole video with the MP3's sound. */
    @Test
    public void pickedMp3ReplacesTheVideosSoundAndPreviewOpens() throws Exception {
        File video = TestMedia.video(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                AppConstants.APP_FOLDER_NAME + "/clip.mp4"), 3);
        // Rows in order Drums, Piano, Voice; the WAV is left out by the picker, so the list has 2
        // items and Piano is at position 1.
        Media.ROWS.add(TestMedia.audio(new File(music, "Drums.mp3"), 5, 660));
        Media.ROWS.add(TestMedia.audio(new File(music, "Piano.mp3"), 1, 880));
        Media.ROWS.add(TestMedia.audio(new File(music, "Voice.wav"), 1, 330));
        // The editor reads the video to work on from this static field, not from an Intent.
        AppConstants.selected_video_path = video.getAbsolutePath();

        Activity editor = Robolectric.buildActivity(EditorToolsActivity.class).setup().get();
        editor.findViewById(R.id.editor_lin_change_music).performClick();
        Intent toTool = shadowOf(editor).getNextStartedActivity();
        assertEquals(ModifyAudioActivity.class.getName(), toTool.getComponent().getClassName());
        ModifyAudioActivity tool = Robolectric.buildActivity(ModifyAudioActivity.class, toTool).setup().get();
        ShadowActivity shadowTool = shadowOf(tool);
        File edited = new File(video.getParentFile(), AppConstants.EDITED_VIDEO_FOLDER_NAME);

        // Saving before any song is chosen must do nothing: no dialog, no file in the edited
        // folder, no new activity.
        tool.findViewById(R.id.modify_audio_rel_save).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // File.list() returns null for a missing folder, so this line also needs the edited folder
        // to exist already.
        assertEquals(0, edited.list().length);
        assertNull(shadowTool.peekNextStartedActivity());

        tool.findViewById(R.id.modify_audio_rel_select_music).performClick();
        ShadowActivity.IntentForResult toPicker = shadowTool.getNextStartedActivityForResult();
        // Clearing the queue means save() later sees only the preview Intent, not this picker
        // Intent.
        shadowTool.clearNextStartedActivities();
        AudioListActivity picker = openPicker(toPicker.intent);
        assertEquals(2, ((RecyclerView) picker.findViewById(R.id.audios_rv_data)).getAdapter().getItemCount());
        row(picker, 1).rel_main.performClick();
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and Intent to the tool, as the platform would when the
        // picker finishes.
        shadowTool.receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The label joins the file name and its length as mm:ss; the 1 s Piano file gives
        // "(00:01)".
        assertEquals("Piano.mp3 (00:01)", ((TextView) tool.findViewById(R.id.modify_audio_txt_music_name)).getText().toString());

        Intent toPreview = save(tool);
        File out = new File(toPreview.getStringExtra(AppConstants.KEY_VIDEO_PATH));
        assertEquals(edited, out.getParentFile());
        assertEquals(List.of("90"), TestMedia.streams(out, "v", "nb_frames"));
        assertEquals(1, TestMedia.streams(out, "a", "codec_name").size());
        // Loud in the first 0.8 s, silent from 1.3 s to 2.9 s: the MP3 replaces the video's own
        // sound, and once it ends nothing follows it.
        assertTrue("the 1 s song sounds", TestMedia.maxVolume(out, 0, 0.8) > -30);
        assertTrue("silence after it, not the video's own sound", TestMedia.maxVolume(out, 1.3, 2.9) < -80);
        assertEquals(3, TestMedia.duration(out), 0.1);
        assertTrue(tool.isFinishing());

        // A song longer than the video ends with the video.
        ModifyAudioActivity again = Robolectric.buildActivity(ModifyAudioActivity.class, toTool).setup().get();
        again.findViewById(R.id.modify_audio_rel_select_music).performClick();
        // The tool has to take the song's path from this static field, because the result Intent
        // passed below is empty.
        AppConstants.selected_audio_path = Media.ROWS.get(0).getAbsolutePath();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        shadowOf(again).clearNextStartedActivities();
        File longer = new File(save(again).getStringExtra(AppConstants.KEY_VIDEO_PATH));
        // Drums runs 5 s, yet frames and length still match the 3 s video, so the output is cut at
        // the video's end.
        assertEquals(List.of("90"), TestMedia.streams(longer, "v", "nb_frames"));
        assertEquals(3, TestMedia.duration(longer), 0.1);

        // Uses the first save's Intent; the preview must show that output's file name.
        Activity preview = Robolectric.buildActivity(VideoPreviewActivity.class, toPreview).setup().get();
        assertEquals(out.getName(), ((TextView) preview.findViewById(R.id.video_preview_txt_video_name)).getText().toString());
    }

    /** Taps save and returns the preview's Intent once the FFmpeg run has ended. */
    private static Intent save(ModifyAudioActivity tool) throws Exception {
        tool.findViewById(R.id.modify_audio_rel_save).performClick();
        // peek leaves the Intent in the queue so getNextStartedActivity can take it on the next
        // line.
        TestMedia.idleUntil(() -> shadowOf(tool).peekNextStartedActivity() != null, 30000);
        Intent toPreview = shadowOf(tool).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), toPreview.getComponent().getClassName());
        return toPreview;
    }

    /** Guards the picker's filter: only MP3 paths (any case) are listed, each with its title and duration. */
    @Test
    public void pickerListsOnlyMp3RowsWithTitleAndDuration() throws Exception {
        // Only Loud.MP3 and Soft.mp3 end in .mp3 in any case; the .m4a and the .ogg are left out,
        // so Loud is at position 0 and Soft at position 1.
        Media.ROWS.add(TestMedia.audio(new File(music, "Loud.MP3"), 3, 500));
        Media.ROWS.add(TestMedia.audio(new File(music, "Tape.mp3.m4a"), 1, 500));
        Media.ROWS.add(TestMedia.audio(new File(music, "Rain.ogg"), 1, 500));
        Media.ROWS.add(TestMedia.audio(new File(music, "Soft.mp3"), 2, 500));

        AudioListActivity picker = openPicker(new Intent());
        assertEquals(View.GONE, picker.findViewById(R.id.audios_lbl_no_data).getVisibility());
        assertEquals(2, ((RecyclerView) picker.findViewById(R.id.audios_rv_data)).getAdapter().getItemCount());
        assertEquals("Loud", row(picker, 0).txt_title.getText().toString());
        assertEquals("00:03", row(picker, 0).txt_duration.getText().toString());
        assertEquals("Soft", row(picker, 1).txt_title.getText().toString());
        assertEquals("00:02", row(picker, 1).txt_duration.getText().toString());

        row(picker, 0).rel_main.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Index 0 in ROWS is Loud.MP3, the same file as list position 0 here; the duration is in
        // milliseconds, about 3000 for the 3 s file.
        assertEquals(Media.ROWS.get(0).getAbsolutePath(), AppConstants.selected_audio_path);
        assertEquals(3000, AppConstants.selected_audio_duration, 100);
    }

    /** Guards the empty label: shown, with the list hidden, when the store has no rows and when its query fails. */
    @Test
    public void pickerShowsEmptyLabelWithoutRowsOrOnFailedQuery() throws Exception {
        // ROWS is empty after registerMedia, so the query returns no rows.
        AudioListActivity picker = openPicker(new Intent());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.audios_lbl_no_data).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.audios_rv_data).getVisibility());
        // The loading animation must also be hidden once loading ends with no rows.
        assertEquals(View.GONE, picker.findViewById(R.id.lottie_animation_view).getVisibility());

        Media.ROWS = null;
        picker = openPicker(new Intent());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.audios_lbl_no_data).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.audios_rv_data).getVisibility());
    }
}
