package mobi.drasanor.screenrecord.videoeditor.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

import mobi.drasanor.screenrecord.videoeditor.rs.customviews.VideoSliceSeekBar;

/** Fast forward and slow motion: the range on the bar, the speed, the audio choice, FFmpeg, the preview. */
@RunWith(RobolectricTestRunner.class)
public class SpeedVideoTest {

    /** A source video in Movies/<APP>, as the recorder writes them. */
    static File source(int seconds) throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        return TestMedia.video(new File(movies, AppConstants.APP_FOLDER_NAME + "/clip.mp4"), seconds);
    }

    static File editedFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                AppConstants.APP_FOLDER_NAME + "/" + AppConstants.EDITED_VIDEO_FOLDER_NAME);
    }

    /** Opens a tool as the editor tools screen does. */
    static <T extends Activity> T open(Class<T> tool, File video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), tool)
                .putExtra(AppConstants.KEY_VIDEO_PATH, video.getPath());
        T activity = Robolectric.buildActivity(tool, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Plays the host's part of preparing the VideoView on the real file; returns the player handed over. */
    static MediaPlayer prepared(VideoView view, File video) throws Exception {
        int ms = (int) Math.round(TestMedia.duration(video) * 1000);
        shadowOf(view).setDuration(ms);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getPath());
        player.prepare();
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        return player;
    }

    /** Waits for the FFmpeg run to end and returns the file the preview was opened on. */
    static File awaitPreview(Activity activity) throws Exception {
        TestMedia.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                || ShadowToast.getTextOfLatestToast() != null, 60000);
        assertNull(ShadowToast.getTextOfLatestToast());
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        File out = new File(preview.getStringExtra(AppConstants.KEY_VIDEO_PATH));
        assertEquals(editedFolder(), out.getParentFile());
        return out;
    }

    /** A store user's loaded interstitial that the ads SDK then fails to show (reported on the main thread). */
    static InterstitialAd adFailingToShow() {
        FastSave.getInstance().saveBoolean("GOOGLE_PLAY_STORE_USER_ONLY", true);
        return new AdsConsentTest.LoadedAd(true);
    }

    /** Presses cancel in the progress dialog and waits for ffmpeg to end: no output, no preview, no error. */
    static void cancelStopsTheRun(Activity activity, Dialog progress) throws Exception {
        progress.findViewById(R.id.dialog_progress_btn_cancel).performClick();
        assertFalse(progress.isShowing());
        TestMedia.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("RxFFmpeg")), 60000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, editedFolder().listFiles().length);
    }

    /** Presses save and the audio choice, leaving the progress dialog on screen. */
    private static Dialog save(Activity activity, int saveId, int choiceId) {
        activity.findViewById(saveId).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(choiceId).performClick();
        assertFalse(options.isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        return progress;
    }

    @Test
    public void fastForwardWholeVideoWithoutAudio() throws Exception {
        // Guards job 13: untouched thumbs give the whole video, 8x means 8 times faster, "remove audio" drops the sound;
        // an interstitial that fails to show still leads to the preview.
        File video = source(3);
        FastForwardVideoActivity activity = open(FastForwardVideoActivity.class, video);
        activity.ad_mob_interstitial = adFailingToShow();
        prepared(activity.findViewById(R.id.fast_forward_video_view), video);
        VideoSliceSeekBar bar = activity.findViewById(R.id.fast_forward_video_seekbar);
        assertEquals(0, bar.getLeftProgress());
        assertEquals(3000, bar.getRightProgress());
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.fast_forward_txt_end_time)).getText().toString());

        activity.findViewById(R.id.fast_forward_rel_8_x).performClick();
        save(activity, R.id.fast_forward_rel_save, R.id.dialog_options_btn_remove_audio);
        File out = awaitPreview(activity);

        assertTrue(out.getName().matches(AppConstants.FAST_FORWARD_VIDEO_NAME + "\\d{8}_\\d{6}\\.mp4"));
        assertEquals(3 / 8.0, TestMedia.duration(out), 0.1);
        assertEquals(1, TestMedia.streams(out, "v", "codec_name").size());
        assertTrue(TestMedia.streams(out, "a", "codec_name").isEmpty());
    }

    @Test
    public void slowMotionDraggedRangeWithAudio() throws Exception {
        // Guards job 14: a dragged left thumb moves the cut (to the millisecond) and the picture, 3x means 3 times
        // slower, "with audio" keeps sound, slowed as much; an interstitial that fails to show still leads to the preview.
        File video = source(3);
        SlowMotionVideoActivity activity = open(SlowMotionVideoActivity.class, video);
        activity.ad_mob_interstitial = adFailingToShow();
        VideoView view = activity.findViewById(R.id.slow_motion_video_view);
        prepared(view, video);
        VideoSliceSeekBar bar = activity.findViewById(R.id.slow_motion_video_seekbar);
        assertTrue(bar.getWidth() > 0);

        VideoSliceSeekBarTest.drag(bar, 0, bar.getWidth() / 2f);
        int left = bar.getLeftProgress();
        assertEquals(1500, left, 100);
        assertEquals(left, view.getCurrentPosition());
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.slow_motion_txt_start_time)).getText().toString());

        activity.findViewById(R.id.slow_rel_3_x).performClick();
        save(activity, R.id.slow_motion_rel_save, R.id.dialog_options_btn_with_audio);
        File out = awaitPreview(activity);

        assertTrue(out.getName().matches(AppConstants.SLOW_MOTION_VIDEO_NAME + "\\d{8}_\\d{6}\\.mp4"));
        double slowed = (bar.getRightProgress() - left) / 1000.0 * 3;
        assertEquals(slowed, TestMedia.duration(out), 0.15);
        assertEquals(1, TestMedia.streams(out, "v", "codec_name").size());
        assertEquals(slowed, Double.parseDouble(TestMedia.streams(out, "a", "duration").get(0)), 0.15);
    }

    @Test
    public void playingStopsAtTheRightThumb() throws Exception {
        // Guards the preview of a range: play starts at the left thumb with the marker and pauses on reaching the right thumb.
        File video = source(2);
        FastForwardVideoActivity activity = open(FastForwardVideoActivity.class, video);
        VideoView view = activity.findViewById(R.id.fast_forward_video_view);
        prepared(view, video);
        VideoSliceSeekBar bar = activity.findViewById(R.id.fast_forward_video_seekbar);
        bar.setLeftProgress(500);
        bar.setRightProgress(1500);

        activity.findViewById(R.id.fast_forward_img_play_pause).performClick();
        assertTrue(view.isPlaying());
        assertEquals(500, view.getCurrentPosition());
        assertEquals(3, VideoSliceSeekBarTest.Recorder.draw(bar).rectCenters.size());

        view.seekTo(1400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(view.isPlaying());
        view.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(view.isPlaying());
        assertEquals(2, VideoSliceSeekBarTest.Recorder.draw(bar).rectCenters.size());
    }

    @Test
    public void screensSurviveRecreationAndAMissingPath() throws Exception {
        // Guards the editor screens' start: a rotation recreates both speed screens on the same video; mute opened
        // without a path shows no video instead of failing.
        File video = source(2);
        List<Class<? extends Activity>> screens = List.of(FastForwardVideoActivity.class, SlowMotionVideoActivity.class);
        int[] players = {R.id.fast_forward_video_view, R.id.slow_motion_video_view};
        for (int i = 0; i < players.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screens.get(i))
                    .putExtra(AppConstants.KEY_VIDEO_PATH, video.getPath());
            Activity recreated = Robolectric.buildActivity(screens.get(i), intent).setup().recreate().get();
            assertEquals(video.getPath(), shadowOf((VideoView) recreated.findViewById(players[i])).getVideoPath());
        }
        MuteVideoActivity mute = Robolectric.buildActivity(MuteVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MuteVideoActivity.class)).setup().get();
        assertNull(shadowOf((VideoView) mute.findViewById(R.id.mute_video_view)).getVideoPath());
    }

    @Test
    public void cancelStopsTheRunAndRemovesThePartlyWrittenOutput() throws Exception {
        // Guards job 15: cancel in the progress dialog stops ffmpeg, deletes the output being written, closes the
        // dialog and opens no preview; on both speed screens.
        File video = source(2);
        SlowMotionVideoActivity activity = open(SlowMotionVideoActivity.class, video);
        prepared(activity.findViewById(R.id.slow_motion_video_view), video);
        activity.findViewById(R.id.slow_rel_8_x).performClick();
        Dialog progress = save(activity, R.id.slow_motion_rel_save, R.id.dialog_options_btn_remove_audio);

        long end = System.currentTimeMillis() + 30000;
        File[] written;
        while ((written = editedFolder().listFiles()).length == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        cancelStopsTheRun(activity, progress);

        FastForwardVideoActivity fast = open(FastForwardVideoActivity.class, video);
        prepared(fast.findViewById(R.id.fast_forward_video_view), video);
        cancelStopsTheRun(fast, save(fast, R.id.fast_forward_rel_save, R.id.dialog_options_btn_with_audio));
    }
}
