/*
 * Drives the crop screen end to end on a real 3 s clip made with ffmpeg. Each screen test opens
 * the screen with the path extra; most wait until the player has handed its length to the range
 * bar, then set a window and range and check the file FFmpeg writes and the preview it opens. xOf
 * and drag turn progress values into bar positions and touch sequences, so the tests hit the bar
 * where it draws. psnr checks picture content, not only size, by comparing the output's first
 * frame with the source frame at the cut start, cropped to the window. Other tests cover cancel,
 * the preset ratios, a missing file and the range bar's clamping on its own.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.drasanor.screenrecord.videoeditor.rs.cropview.HorizontalSeekbar;
import mobi.drasanor.screenrecord.videoeditor.rs.cropview.window.CropVideoView;

/** The crop job: VideoCropActivity with its player, range bar, crop window and FFmpeg. */
@RunWith(RobolectricTestRunner.class)
public class VideoCropTest {

    /**
     * Paths under Movies/<app folder>, where the edited folder also lies.
     */
    private static File movies(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                AppConstants.APP_FOLDER_NAME + File.separator + name);
    }

    /** A 3 s recording; the activity reads its metadata through a file descriptor. */
    private static File clip() throws Exception {
        File video = TestMedia.video(movies("clip.mp4"), 3);
        // A descriptor carries no path, so this transform maps any descriptor back to the clip,
        // letting the metadata fed by TestMedia.video be found.
        DataSource.setFileDescriptorTransform((fd, offset) -> video.getAbsolutePath());
        return video;
    }

    /** Opens the screen with the Intent EditorToolsActivity sends. */
    private static VideoCropActivity open(File video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCropActivity.class)
                .putExtra(AppConstants.KEY_VIDEO_PATH, video.getAbsolutePath());
        return Robolectric.buildActivity(VideoCropActivity.class, intent).setup().get();
    }

    /** Runs the main looper until ExoPlayer is READY and has handed its length to the range bar. */
    private static void untilPlayerReady(HorizontalSeekbar bar) throws Exception {
        // ExoPlayer works on its own threads, so the loop both advances the main looper by 10 ms
        // and sleeps. A right progress of 0 means no length yet; the test fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (bar.getRightProgress() == 0) {
            assertTrue("player never got ready", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** Where the bar draws a value: the track runs between the thumb radii inside the padding. */
    static float xOf(HorizontalSeekbar bar, long value, long max) {
        // The 9 dp thumb radius is taken on trust from the bar. Example: a 400 px bar at density 1
        // with no padding has radius 9 and track 382, so 1500 of 3000 lands at 9 + 191 = 200.
        float radius = 9 * bar.getResources().getDisplayMetrics().density;
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - 2 * radius;
        return bar.getPaddingLeft() + radius + track * value / max;
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        // Down, a single move straight to the end point 10 ms later, then up 20 ms later, all
        // sharing one down time.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** ffmpeg's PSNR (dB) of the output's first frame against the source at startMs cut to the window. */
    private static double psnr(File out, File source, long startMs, Rect w) throws Exception {
        // -ss placed before the second input seeks only the source, in seconds. The filter crops
        // the source to the window and compares it with the output; only one frame is decoded.
        Process p = new ProcessBuilder("ffmpeg", "-i", out.getPath(), "-ss", String.valueOf(startMs / 1000.0),
                "-i", source.getPath(), "-lavfi", String.format(Locale.US, "[1:v]crop=%d:%d:%d:%d[r];[0:v][r]psnr",
                w.width(), w.height(), w.left, w.top), "-frames:v", "1", "-f", "null", "-").redirectErrorStream(true).start();
        // All output is read before waitFor, so ffmpeg cannot block on a full pipe. The PSNR log
        // arrives on stderr, merged in by redirectErrorStream.
        String log = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        Matcher m = Pattern.compile("average:([0-9.]+)").matcher(log);
        // If no average appears, the assertion message carries the whole ffmpeg log.
        assertTrue(log, m.find());
        return Double.parseDouble(m.group(1));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Guards the whole job: name and size, player length on the bar, thumb drags, done -> cut file -> preview (also
    // when an interstitial fails to show).
    @Test
    public void doneCropsWindowAndRangeThenOpensPreview() throws Exception {
        File video = clip();
        // Clears ExoPlayer's static decoder cache, dropping codec lists kept from an earlier test
        // in the same JVM.
        MediaCodecUtil.clearDecoderInfoCache();
        VideoCropActivity activity = open(video);
        activity.ad_mob_interstitial = SpeedVideoTest.adFailingToShow();
        assertEquals("clip.mp4", text(activity, R.id.crop_txt_video_name));
        // Expected size text comes from the app's own formatter, so its rounding is matched, not
        // re-derived.
        assertEquals(AppConstants.getStringSizeLengthFile(video.length()), text(activity, R.id.crop_txt_video_size));

        HorizontalSeekbar bar = activity.findViewById(R.id.crop_horizontal_seekbar);
        untilPlayerReady(bar);
        long length = bar.getRightProgress();
        // The bar's length must agree with ffprobe within 50 ms.
        assertEquals(TestMedia.duration(video) * 1000, length, 50);
        assertEquals(0, bar.getLeftProgress());

        activity.findViewById(R.id.crop_ll_crop_square).performClick();
        Rect window = ((CropVideoView) activity.findViewById(R.id.cropVideoView)).getCropRect();
        // Square on 320x240: the side is the smaller edge, 240, centred at left (320 - 240) / 2 =
        // 40.
        assertEquals(new Rect(40, 0, 280, 240), window);

        float y = bar.getHeight() / 2f;
        // Left thumb 0 to 600 ms, then right thumb from the end to 2300 ms; the 30 ms tolerance
        // below absorbs pixel rounding.
        drag(bar, xOf(bar, 0, length), y, xOf(bar, 600, length), y);
        drag(bar, xOf(bar, length, length), y, xOf(bar, 2300, length), y);
        long left = bar.getLeftProgress();
        long right = bar.getRightProgress();
        assertEquals(600, left, 30);
        assertEquals(2300, right, 30);
        // Dragging the left thumb must seek the player to the new start.
        assertEquals(left, activity.mVideoPlayer.getPlayer().getCurrentPosition());

        activity.findViewById(R.id.crop_rel_done).performClick();
        // Either a preview or a toast ends the wait; a toast is treated as failure by the next
        // assertion.
        TestMedia.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                || ShadowToast.getTextOfLatestToast() != null, 60000);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        File out = new File(preview.getStringExtra(AppConstants.KEY_VIDEO_PATH));
        assertEquals(movies(AppConstants.EDITED_VIDEO_FOLDER_NAME), out.getParentFile());
        assertTrue(out.getName(), out.getName().matches(AppConstants.CROP_VIDEO_NAME + "\\d{8}_\\d{6}\\.mp4"));
        // The output must be exactly the window's size, 240x240, and last the range, about 1.7 s.
        assertEquals("240,240", TestMedia.streams(out, "v", "width,height").get(0));
        assertEquals((right - left) / 1000.0, TestMedia.duration(out), 0.1);
        double db = psnr(out, video, left, window);
        // Above 30 dB means the frame matches the cropped source, not some other part or time.
        assertTrue("frame is not the window's part of the video: " + db + " dB", db > 30);
        assertTrue(activity.isFinishing());
    }

    // Guards cancel in the progress dialog: ffmpeg stops and no preview opens.
    @Test
    public void cancelStopsTheCrop() throws Exception {
        MediaCodecUtil.clearDecoderInfoCache();
        VideoCropActivity activity = open(clip());
        untilPlayerReady(activity.findViewById(R.id.crop_horizontal_seekbar));
        activity.findViewById(R.id.crop_rel_done).performClick();
        SpeedVideoTest.cancelStopsTheRun(activity, ShadowDialog.getLatestDialog());
    }

    // Guards the preset buttons: each sets the named ratio, largest and centred; custom and reset free it.
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void presetsShapeTheWindowAsNamed() throws Exception {
        VideoCropActivity activity = open(clip());
        CropVideoView crop = activity.findViewById(R.id.cropVideoView);
        // Before any preset the window covers the whole 320x240 frame.
        assertEquals(new Rect(0, 0, 320, 240), crop.getCropRect());
        int[] buttons = {R.id.crop_ll_crop_square, R.id.crop_ll_crop_aspect_4_3, R.id.crop_ll_crop_aspect_16_9,
                R.id.crop_ll_crop_portrait, R.id.crop_ll_crop_landscape};
        // Worked values: 16:9 is 320x180, top (240 - 180) / 2 = 30; portrait 120x240, left 100;
        // landscape 320x160, top 40; 4:3 fills the frame.
        Rect[] windows = {new Rect(40, 0, 280, 240), new Rect(0, 0, 320, 240), new Rect(0, 30, 320, 210),
                new Rect(100, 0, 220, 240), new Rect(0, 40, 320, 200)};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(windows[i], crop.getCropRect());
        }

        // Each reset button is tried after landscape, so the window starts at 0,40,320,200.
        for (int reset : new int[]{R.id.crop_ll_crop_custom, R.id.crop_rel_refresh}) {
            activity.findViewById(R.id.crop_ll_crop_landscape).performClick();
            activity.findViewById(reset).performClick();
            View video = crop.getChildAt(0);
            // Child 0 is the video; scale turns video pixels into view pixels, and the touch
            // starts on the window's right edge at mid-height.
            float scale = video.getWidth() / 320f;
            float x = video.getLeft() + 320 * scale;
            float y = video.getTop() + 120 * scale;
            drag(crop, x, y, x - 100 * scale, y);
            // Only the right edge moves 100 px in; the height stays 160, which shows the ratio is
            // no longer held.
            assertEquals(new Rect(0, 40, 220, 200), crop.getCropRect());
        }
    }

    // Guards the missing-file path: toast, RESULT_CANCELED, screen closed, no player.
    @Test
    public void missingFileToastsAndCloses() {
        VideoCropActivity activity = open(movies("gone.mp4"));
        assertEquals("File doesn't exists!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The player stays null because the screen closes before building it.
        assertEquals(null, activity.mVideoPlayer);
    }

    // Guards the range bar: thumbs stay in 0..max and in order, min gap kept, stacked thumbs split, left drag reports thumb 1.
    @Test
    public void rangeBarKeepsThumbsInRangeAndOrder() {
        HorizontalSeekbar bar = new HorizontalSeekbar(RuntimeEnvironment.getApplication());
        // A bar outside any window is laid out by hand to 400x48.
        bar.layout(0, 0, 400, 48);
        long[] seen = new long[3];
        // The listener keeps the last left, right and selected thumb seen during a callback.
        bar.setSeekBarChangeListener((l, r) -> {
            seen[0] = l;
            seen[1] = r;
            seen[2] = bar.getSelectedThumb();
        });
        bar.setMaxValue(3000);
        bar.setLeftProgress(0);
        bar.setRightProgress(3000);
        // A minimum gap of 0 lets the thumbs meet.
        bar.setProgressMinDiff(0);

        // x 1000 lies beyond the 400 px bar, so the left thumb clamps at the right one, 3000. The
        // thumb is reported during the drag and cleared on release.
        drag(bar, xOf(bar, 0, 3000), 24, 1000, 24);
        assertEquals(3000, bar.getLeftProgress());
        assertEquals(3000, bar.getRightProgress());
        assertEquals(HorizontalSeekbar.SELECT_THUMB_LEFT, seen[2]);
        assertEquals(HorizontalSeekbar.SELECT_THUMB_NONE, bar.getSelectedThumb());

        // Both thumbs now stack at 3000; dragging left from there must move the left one to 1000,
        // and -200 clamps it to 0.
        drag(bar, xOf(bar, 3000, 3000), 24, xOf(bar, 1000, 3000), 24);
        assertEquals(1000, bar.getLeftProgress());
        assertEquals(3000, bar.getRightProgress());
        drag(bar, xOf(bar, 1000, 3000), 24, -200, 24);
        assertEquals(0, bar.getLeftProgress());

        drag(bar, xOf(bar, 3000, 3000), 24, xOf(bar, 2000, 3000), 24);
        assertEquals(HorizontalSeekbar.SELECT_THUMB_RIGHT, seen[2]);
        assertEquals(2000, seen[1]);
        // A drag past the bar's end clamps the right thumb back to the max, 3000.
        drag(bar, xOf(bar, 2000, 3000), 24, 1000, 24);
        assertEquals(3000, bar.getRightProgress());

        bar.setProgressMinDiff(500);
        drag(bar, xOf(bar, 0, 3000), 24, 1000, 24);
        // With a 500 gap the left thumb stops at 3000 - 500 = 2500, and the right one cannot drop
        // below 2500 + 500 = 3000.
        assertEquals(2500, bar.getLeftProgress());
        drag(bar, xOf(bar, 3000, 3000), 24, -200, 24);
        assertEquals(3000, bar.getRightProgress());

        long t = SystemClock.uptimeMillis();
        // Thumbs sit at 2500 and 3000, so a down at 1000 hits neither and the event is not
        // consumed.
        assertFalse(bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xOf(bar, 1000, 3000), 24, 0)));
    }
}
