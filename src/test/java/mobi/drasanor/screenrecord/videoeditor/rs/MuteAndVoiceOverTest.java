/*
 * Tests the mute and voice-over screens, each opened on a generated source video through
 * SpeedVideoTest's helpers. Mute is a single save that runs FFmpeg and opens the preview. Voice
 * over first plays the video muted while the microphone records, and a countdown ends the take and
 * shows save; save then merges the recording with the video. Time on the main looper is advanced
 * by hand, so timers and callbacks run only when a test idles it. ShadowMediaRecorder's state
 * shows whether the microphone is still held.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Mute and voice over, each from the Intent the editor tools send to the preview of the new file. */
@RunWith(RobolectricTestRunner.class)
public class MuteAndVoiceOverTest {

    @Test
    public void muteSavesACopyWithoutAudioAndOpensThePreview() throws Exception {
        // Guards job 10: save writes Movies/<APP>/<EDITED>/Mute_<time>.mp4 with the video and no audio, then the preview.
        File video = SpeedVideoTest.source(2);
        MuteVideoActivity activity = SpeedVideoTest.open(MuteVideoActivity.class, video);

        activity.findViewById(R.id.mute_rel_save).performClick();
        // Taken straight after the click, the latest dialog is the progress dialog that save
        // opens.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        File out = SpeedVideoTest.awaitPreview(activity);

        assertFalse(progress.isShowing());
        // The name is the mute prefix, then eight digits, an underscore, six digits and .mp4.
        assertTrue(out.getName().matches(AppConstants.MUTE_VIDEO_NAME + "\\d{8}_\\d{6}\\.mp4"));
        assertEquals(TestMedia.duration(video), TestMedia.duration(out), 0.2);
        assertEquals(1, TestMedia.streams(out, "v", "codec_name").size());
        // No "a" streams means the copy has no audio track at all.
        assertTrue(TestMedia.streams(out, "a", "codec_name").isEmpty());
    }

    @Test
    public void voiceOverRecordsOverTheMutedVideoThenMergesTheRecording() throws Exception {
        // Guards job 9: record plays the muted video and records the mic; the countdown shows save; save puts the recording
        // under the video, then the preview opens (also when an interstitial fails to show).
        File video = SpeedVideoTest.source(3);
        RecordingVoiceVideoActivity activity = SpeedVideoTest.open(RecordingVoiceVideoActivity.class, video);
        // Even when the interstitial fails to show, the preview must still open after save.
        activity.ad_mob_interstitial = SpeedVideoTest.adFailingToShow();
        VideoView view = activity.findViewById(R.id.recording_video_view);
        MediaPlayer player = SpeedVideoTest.prepared(view, video);
        // Both channels at 0 mean the video plays muted, so its own sound does not reach the
        // microphone during the take.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
        View save = activity.findViewById(R.id.toolbar_img_save);
        // Save stays hidden until a take has ended.
        assertEquals(View.GONE, save.getVisibility());

        activity.findViewById(R.id.recording_rel_btn_record).performClick();
        ShadowMediaRecorder recorder = shadowOf(activity.media_recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        File recording = new File(recorder.getOutputPath());
        // Takes are written to the app's own external files folder, under the app folder and then
        // the record folder.
        assertEquals(activity.getExternalFilesDir(AppConstants.APP_FOLDER_NAME + "/" + AppConstants.RECORD_FOLDER_NAME),
                recording.getParentFile());
        assertTrue(view.isPlaying());

        // Idles past the video's length plus a second, so the countdown has run out; the take must
        // then be over and the microphone released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(view.getDuration() + 1000));
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // Puts a real audio file at the recorder's output path so the merge has input it can read.
        TestMedia.audio(recording, 1, 1000);
        save.performClick();
        File out = SpeedVideoTest.awaitPreview(activity);

        assertTrue(out.getName().matches(AppConstants.RECORD_VIDEO_NAME + "\\d{8}_\\d{6}\\.mp4"));
        assertEquals(1, TestMedia.streams(out, "v", "codec_name").size());
        assertEquals(1, TestMedia.streams(out, "a", "codec_name").size());
        // The output's length follows the recording, not the 3 s video.
        assertEquals(TestMedia.duration(recording), TestMedia.duration(out), 0.2);
    }

    @Test
    public void recordAgainRestartsTheTakeAndLeavingEndsIt() throws Exception {
        // Guards the takes: a second tap ends the running take (microphone released) and the old countdown no longer
        // ends the new one; leaving the screen ends the take and its countdown.
        File video = SpeedVideoTest.source(3);
        RecordingVoiceVideoActivity activity = SpeedVideoTest.open(RecordingVoiceVideoActivity.class, video);
        VideoView view = activity.findViewById(R.id.recording_video_view);
        SpeedVideoTest.prepared(view, video);
        View record = activity.findViewById(R.id.recording_rel_btn_record);
        record.performClick();
        ShadowMediaRecorder first = shadowOf(activity.media_recorder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        record.performClick();
        // The second tap has to release the first recorder before it starts a new one.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());
        ShadowMediaRecorder second = shadowOf(activity.media_recorder);
        // By this point a countdown left from the first take would have fired; the second take
        // must still be recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(view.getDuration() + 700));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, second.getState());

        // The toolbar's home button leaves the screen, and leaving must release the microphone.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, second.getState());
        // Idling after leaving checks that the take's countdown was cancelled and does not bring
        // save back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_img_save).getVisibility());
    }

    @Test
    public void cancelStopsTheMuteAndTheMergeRuns() throws Exception {
        // Guards cancel in the progress dialog of mute and of voice over: ffmpeg stops and no preview opens.
        File video = SpeedVideoTest.source(2);
        MuteVideoActivity mute = SpeedVideoTest.open(MuteVideoActivity.class, video);
        mute.findViewById(R.id.mute_rel_save).performClick();
        SpeedVideoTest.cancelStopsTheRun(mute, ShadowDialog.getLatestDialog());

        RecordingVoiceVideoActivity voice = SpeedVideoTest.open(RecordingVoiceVideoActivity.class, video);
        VideoView view = voice.findViewById(R.id.recording_video_view);
        SpeedVideoTest.prepared(view, video);
        voice.findViewById(R.id.recording_rel_btn_record).performClick();
        File recording = new File(shadowOf(voice.media_recorder).getOutputPath());
        // Runs a full take so the save button shows, then writes a real recording for the merge to
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(view.getDuration() + 1000));
        TestMedia.audio(recording, 1, 1000);
        voice.findViewById(R.id.toolbar_img_save).performClick();
        SpeedVideoTest.cancelStopsTheRun(voice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedRunShowsTheToastAndOpensNoPreview() throws Exception {
        // Guards the error path, and that FFmpeg's callbacks come on the main thread (a toast from any other thread throws).
        File video = SpeedVideoTest.source(2);
        MuteVideoActivity activity = SpeedVideoTest.open(MuteVideoActivity.class, video);
        // Deleting the source once the screen is open makes the FFmpeg run fail.
        assertTrue(video.delete());

        activity.findViewById(R.id.mute_rel_save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits for the error toast; it may come only after the run ends.
        TestMedia.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 30000);

        assertEquals("Video Creation failed. Please check log for the details!", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // A failed run must not leave a partial file in the edited folder.
        assertEquals(0, SpeedVideoTest.editedFolder().listFiles().length);
    }
}
