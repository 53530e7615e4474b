/*
 * Lets the user trim a video to a range, preview that range, pick one of five slowdown levels, and
 * keep or drop the audio. It then re-encodes the range with FFmpeg through RxFFmpeg and opens the
 * result in VideoPreviewActivity. onCreate builds the views and wires a VideoSliceSeekBar whose
 * thumbs write start and stop times into a VideoPlayerState. While playing, the StateObserver
 * handler polls the player every 50 ms to move the progress marker and pause at the right thumb.
 * Saving runs ConformVideoOptionDialog, then SlowMotionVideoProcess, then MyRxFFmpegSubscriber,
 * whose onFinish either shows a loaded AdMob interstitial or goes straight to the preview.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.drasanor.screenrecord.videoeditor.rs.classes.VideoPlayerState;
import mobi.drasanor.screenrecord.videoeditor.rs.customviews.VideoSliceSeekBar;

/**
 * All fields are shared between the click listeners, the MediaPlayer callbacks, the StateObserver
 * handler and the FFmpeg subscriber, so one editing session lives entirely in this instance.
 */
public class SlowMotionVideoActivity extends AppCompatActivity {

    /**
     * Labels inside the five speed buttons; their text colour is switched together with the button
     * backgrounds to mark which speed is selected.
     */
    TextView txt_0_2_x, txt_0_3_x, txt_0_4_x, txt_0_6_x, txt_0_8_x, txt_video_name, txt_start_time, txt_end_time, txt_video_size;
    /**
     * rel_ad_layout is not looked up in SetView; HideViews and LoadAdMobBannerAd each fetch it
     * before use.
     */
    RelativeLayout rel_0_2_x, rel_0_3_x, rel_0_4_x, rel_0_6_x, rel_0_8_x, rel_save_video, rel_video_view, rel_ad_layout;
    VideoView my_video_view;

    VideoSliceSeekBar videoSliceSeekBar;
    /**
     * Holds the file name and the selected start and stop times; the seek bar listener writes to
     * it and SlowMotionVideoProcess reads the trim range from it.
     */
    private VideoPlayerState videoPlayerState = new VideoPlayerState();
    /**
     * Created during construction, so its Handler is bound to the thread that builds the activity,
     * and its messages run there.
     */
    private StateObserver videoStateObserver = new StateObserver();
    ImageView img_play_pause_video;
    /**
     * The initial speed is replaced by DefaultSelection with the 4.0x value. Whatever is stored
     * here must equal one of the literal case labels in SlowMotionVideoProcess, or no command is
     * built for it.
     */
    String video_path = "", selected_speed = AppConstants.SPEED_2_0_x;
    Animation push_animation;
    /**
     * Static handle set in SetView so that code outside this class can reach the live instance.
     */
    public static Activity slow_motion_video_activity;
    /**
     * Chosen by the option dialog immediately before SlowMotionVideoProcess runs; it picks which
     * of the two command families is built.
     */
    boolean isRemoveAudio = false;
    /**
     * Start and end values are milliseconds taken from the seek bar thumbs;
     * totalOutputVideoDuration is copied from VideoPlayerState.getDuration() at save time.
     */
    int start_time_value, end_time_value, totalOutputVideoDuration, TotalFinalDuration;
    String start_time_string = "00", end_time_string = "00";
    /**
     * Rebuilt on every save from the current speed, audio choice and trim range.
     */
    String[] ffmpeg_command;
    /**
     * dest_video_file stays null until the first save; the progress dialog's cancel button and
     * VideoPreviewScreen both read it.
     */
    File output_video_dir, source_video_file, dest_video_file;
    Uri videoURI;
    Dialog dialog_progress;
    /**
     * Tracks whether the play icon should show the pause state; the completion listener, the
     * observer and onResume reset it to false.
     */
    boolean play_pause = false;

    /**
     * Null until an interstitial finishes loading. It is set back to null when loading fails or
     * when the ad is shown.
     */
    InterstitialAd ad_mob_interstitial;
    AdRequest banner_adRequest, interstitial_adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom enter transition is applied before the content is set, so it affects how this
        // screen opens.
        AppConstants.overridePendingTransitionEnter(SlowMotionVideoActivity.this);

        SetView();
    }

    private void SetView() {
        setContentView(R.layout.activity_slow_motion);
        // Published here so the static reference is available as soon as the layout exists.
        slow_motion_video_activity = this;

        // Installs a fresh VmPolicy with no detections, which replaces the process-wide VM policy,
        // so StrictMode VM checks such as file-URI exposure no longer fire for this process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);

        setUpActionBar();
        // Must run before any save, because SlowMotionVideoProcess builds the output path from
        // output_video_dir.
        SaveVideoFolder();

        videoURI = getIntent().getData();
        // The file path extra, not the intent data URI, is what the player, the size label and the
        // FFmpeg input all use.
        video_path = getIntent().getStringExtra(AppConstants.KEY_VIDEO_PATH);

        rel_video_view = findViewById(R.id.slow_motion_rel_video);
        img_play_pause_video = findViewById(R.id.slow_motion_img_play_pause);
        my_video_view = findViewById(R.id.slow_motion_video_view);
        videoSliceSeekBar = findViewById(R.id.slow_motion_video_seekbar);

        txt_start_time = findViewById(R.id.slow_motion_txt_start_time);
        txt_end_time = findViewById(R.id.slow_motion_txt_end_time);

        txt_video_name = findViewById(R.id.slow_motion_txt_video_name);
        txt_video_size = findViewById(R.id.slow_motion_txt_video_size);

        rel_0_2_x = findViewById(R.id.slow_rel_2_x);
        rel_0_3_x = findViewById(R.id.slow_rel_3_x);
        rel_0_4_x = findViewById(R.id.slow_rel_4_x);
        rel_0_6_x = findViewById(R.id.slow_rel_6_x);
        rel_0_8_x = findViewById(R.id.slow_rel_8_x);

        txt_0_2_x = findViewById(R.id.slow_motion_txt_2_x);
        txt_0_3_x = findViewById(R.id.slow_motion_txt_3_x);
        txt_0_4_x = findViewById(R.id.slow_motion_txt_4_x);
        txt_0_6_x = findViewById(R.id.slow_motion_txt_6_x);
        txt_0_8_x = findViewById(R.id.slow_motion_txt_8_x);

        rel_save_video = findViewById(R.id.slow_motion_rel_save);

        // Must come after the findViewById calls above, since it writes to the speed buttons and
        // labels; it also makes 4.0x the starting speed.
        DefaultSelection();
        if (video_path != null) {
            source_video_file = new File(video_path);
            txt_video_name.setText(source_video_file.getName().trim());
            // Shows the source file's byte length, formatted by
            // AppConstants.getStringSizeLengthFile.
            txt_video_size.setText(AppConstants.getStringSizeLengthFile(source_video_file.length()));

            // A state object retained through onRetainCustomNonConfigurationInstance by a previous
            // instance keeps the earlier selection (the framework's own holder is not one);
            // otherwise a fresh state is created that only knows the file name.
            Object retrievedState = getLastCustomNonConfigurationInstance();
            if (retrievedState != null) { //NOTE: At the first load it will be null!
                this.videoPlayerState = (VideoPlayerState) retrievedState;
            } else {
                videoPlayerState.setFilename(video_path);
            }

            my_video_view.setVideoPath(video_path);
            // Moves to 100 ms so the view has a frame to draw before the user presses play.
            my_video_view.seekTo(100);

            Uri uri = Uri.fromFile(source_video_file);
            // Asks the media scanner to index the source file so it appears in media queries.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(intent);

            // Returning true marks the error as handled, so VideoView shows only this toast
            // instead of its own dialog, and the completion listener is not triggered by the
            // error.
            my_video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    EUGeneralClass.ShowErrorToast(SlowMotionVideoActivity.this, "Can't play video!");
                    return true;
                }
            });

            // Overwritten in onPrepared and again by every seek bar change, so this early value is
            // only a starting placeholder.
            end_time_string = AppConstants.formatTimeUnit(my_video_view.getDuration());
            // The seek bar is wired only after the player is prepared, because its maximum and
            // right thumb need the real duration from the MediaPlayer.
            my_video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoSliceSeekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
                        @Override
                        public void SeekBarValueChanged(int leftThumb, int rightThumb) {
                            // Only while thumb 1 is being dragged does the video jump to the left
                            // thumb, so dragging the start marker previews the first frame of the
                            // range; moving the other thumb leaves the picture where it is.
                            if (videoSliceSeekBar.getSelectedThumb() == 1) {
                                my_video_view.seekTo(videoSliceSeekBar.getLeftProgress());
                            }

                            start_time_string = AppConstants.formatTimeUnit(leftThumb);
                            end_time_string = AppConstants.formatTimeUnit(rightThumb);

                            start_time_value = leftThumb;
                            end_time_value = rightThumb;

                            txt_start_time.setText(start_time_string);
                            txt_end_time.setText(end_time_string);

                            // These stored values are the trim range the FFmpeg command uses, so
                            // the command always follows the last thumb positions.
                            videoPlayerState.setStart(start_time_value);
                            videoPlayerState.setStop(end_time_value);
                        }
                    });

                    end_time_string = AppConstants.formatTimeUnit(mp.getDuration());
                    // By default the whole video is selected: the maximum and the right thumb both
                    // equal the duration, and the left thumb is 0. For a 30 000 ms clip the range
                    // is 0 to 30 000.
                    videoSliceSeekBar.setMaxValue(mp.getDuration());
                    videoSliceSeekBar.setLeftProgress(0);
                    videoSliceSeekBar.setRightProgress(mp.getDuration());
                }
            });

            // Natural end of the file resets the icon; stopping at the right thumb is handled
            // separately in StateObserver.
            my_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    play_pause = false;
                    img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
                }
            });

            // The icon is chosen from the state before the toggle: if the video is playing now,
            // the click will pause it, so the play icon is shown.
            img_play_pause_video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (my_video_view != null && my_video_view.isPlaying()) {
                        img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
                    } else {
                        img_play_pause_video.setImageResource(R.drawable.ic_vector_pause_video);
                    }

                    performVideoViewClick();
                }
            });

        }

        // Each speed button repeats the same pattern: highlight itself, reset the other four
        // backgrounds and text colours, then store its speed. Adding a speed means updating every
        // handler, DefaultSelection, and both switches in SlowMotionVideoProcess.
        rel_0_2_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_0_2_x.setBackgroundResource(R.drawable.function_round_bg_selected);
                rel_0_3_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_4_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_6_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_8_x.setBackgroundResource(R.drawable.function_round_bg_normal);


                txt_0_2_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_selected));
                txt_0_3_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_4_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_6_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_8_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));

                selected_speed = AppConstants.SPEED_2_0_x;
            }
        });

        rel_0_3_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_0_2_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_3_x.setBackgroundResource(R.drawable.function_round_bg_selected);
                rel_0_4_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_6_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_8_x.setBackgroundResource(R.drawable.function_round_bg_normal);

                txt_0_2_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_3_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_selected));
                txt_0_4_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_6_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_8_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));

                selected_speed = AppConstants.SPEED_3_0_x;
            }
        });

        rel_0_4_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_0_2_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_3_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_4_x.setBackgroundResource(R.drawable.function_round_bg_selected);
                rel_0_6_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_8_x.setBackgroundResource(R.drawable.function_round_bg_normal);

                txt_0_2_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_3_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_4_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_selected));
                txt_0_6_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_8_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));

                selected_speed = AppConstants.SPEED_4_0_x;
            }
        });

        rel_0_6_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_0_2_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_3_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_4_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_6_x.setBackgroundResource(R.drawable.function_round_bg_selected);
                rel_0_8_x.setBackgroundResource(R.drawable.function_round_bg_normal);

                txt_0_2_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_3_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_4_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_6_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_selected));
                txt_0_8_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));

                selected_speed = AppConstants.SPEED_6_0_x;
            }
        });

        rel_0_8_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_0_2_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_3_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_4_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_6_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_0_8_x.setBackgroundResource(R.drawable.function_round_bg_selected);

                txt_0_2_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_3_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_4_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_6_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
                txt_0_8_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_selected));

                selected_speed = AppConstants.SPEED_8_0_x;
            }
        });

        // Saving always goes through the audio option dialog; the encode itself starts from a
        // button in that dialog.
        rel_save_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConformVideoOptionDialog();
            }
        });
    }

    /**
     * Resets the speed buttons to 4.0x both visually and in selected_speed, so the highlighted
     * button and the value used for encoding agree from the start.
     */
    private void DefaultSelection(){
        rel_0_2_x.setBackgroundResource(R.drawable.function_round_bg_normal);
        rel_0_3_x.setBackgroundResource(R.drawable.function_round_bg_normal);
        rel_0_4_x.setBackgroundResource(R.drawable.function_round_bg_selected);
        rel_0_6_x.setBackgroundResource(R.drawable.function_round_bg_normal);
        rel_0_8_x.setBackgroundResource(R.drawable.function_round_bg_normal);

        txt_0_2_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
        txt_0_3_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
        txt_0_4_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_selected));
        txt_0_6_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));
        txt_0_8_x.setTextColor(ContextCompat.getColor(SlowMotionVideoActivity.this, R.color.function_text_color_normal));

        selected_speed = AppConstants.SPEED_4_0_x;
    }

    /**
     * Toggles playback. Pausing frees the slice and hides the progress marker. Starting always
     * begins at the left thumb rather than resuming, then starts the polling loop that stops at
     * the right thumb.
     */
    private void performVideoViewClick() {
        if (my_video_view != null) {
            if (my_video_view.isPlaying()) {
                my_video_view.pause();
                // Unblocks slice editing and hides the playback marker while paused.
                videoSliceSeekBar.setSliceBlocked(false);
                videoSliceSeekBar.removeVideoStatusThumb();

                return;
            }

            // Seeking before start makes every play press replay the selected range from its
            // beginning.
            my_video_view.seekTo(videoSliceSeekBar.getLeftProgress());
            my_video_view.start();
            videoSliceSeekBar.videoPlayingProgress(videoSliceSeekBar.getLeftProgress());
            // Starts the 50 ms polling loop; if a loop is already pending, the call is ignored.
            videoStateObserver.startVideoProgressObserving();
        }
    }

    /**
     * Offers two ways to save: keep audio or drop it. Each button sets isRemoveAudio, starts the
     * encode, then closes the dialog.
     */
    private void ConformVideoOptionDialog() {
        final Dialog conform_dialog = new Dialog(SlowMotionVideoActivity.this, R.style.TransparentBackground);
        conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        conform_dialog.setContentView(R.layout.dialog_options);

        final TextView header_text = conform_dialog.findViewById(R.id.dialog_options_txt_header);
        final TextView message_text = conform_dialog.findViewById(R.id.dialog_options_txt_message);

        final Button with_audio_button = conform_dialog.findViewById(R.id.dialog_options_btn_with_audio);
        final Button remove_audio_button = conform_dialog.findViewById(R.id.dialog_options_btn_remove_audio);

        String title = getResources().getString(R.string.lbl_slow_fast_option_title);
        String description = getResources().getString(R.string.lbl_slow_fast_option_desc);

        header_text.setText(title);
        message_text.setText(description);

        with_audio_button.setText(getResources().getString(R.string.lbl_video_with_audio));
        remove_audio_button.setText(getResources().getString(R.string.lbl_remove_audio));

        with_audio_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The flag has to be set before SlowMotionVideoProcess, which reads it to
                    // choose the command.
                    isRemoveAudio = false;
                    SlowMotionVideoProcess();
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
                conform_dialog.dismiss();
            }
        });

        remove_audio_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isRemoveAudio = true;
                SlowMotionVideoProcess();
                conform_dialog.dismiss();
            }
        });

        conform_dialog.show();
    }

    /**
     * Builds an FFmpeg argument array from the trim range, the selected speed and the audio
     * choice, names a timestamped output file, shows the progress dialog, and starts the command
     * with results delivered to MyRxFFmpegSubscriber.
     */
    private void SlowMotionVideoProcess() {
        // Seconds with the milliseconds kept: a start of 12 345 ms becomes "12.345", so the cut
        // begins where the thumb is. The -t length from getDuration() is converted the same way.
        String new_start_time_string = String.valueOf(videoPlayerState.getStart() / 1000.0);
        String video_duration = String.valueOf(videoPlayerState.getDuration() / 1000.0);
        totalOutputVideoDuration = videoPlayerState.getDuration();

        String file_path_source = source_video_file.getAbsolutePath().trim();

        // Locale.US keeps the timestamp digits ASCII whatever the device language, so file names
        // stay the same shape everywhere.
        String time_stamp = new SimpleDateFormat(AppConstants.TIME_FORMAT, Locale.US).format(new Date());
        String video_name = AppConstants.SLOW_MOTION_VIDEO_NAME + time_stamp + ".mp4";
        // The output lands in the folder from SaveVideoFolder as SLOW_MOTION_VIDEO_NAME, then the
        // timestamp, then ".mp4".
        dest_video_file = new File(output_video_dir + File.separator + video_name);
        String file_path_output = dest_video_file.getAbsolutePath().trim();

        // Without audio, -an drops every audio stream and a plain video filter is enough. With
        // audio, a filter_complex graph is needed to slow both streams and map them to the output.
        if(isRemoveAudio){
            // A String switch compares with equals against these literal labels. If selected_speed
            // matches none of them, ffmpeg_command keeps whatever it held before.
            switch (selected_speed) {
                case "2.0x":
                    // -ss placed before -i seeks the input to the start second, and -t limits how
                    // much is read. setpts multiplies each frame's timestamp, so 2.0 stretches a
                    // 10 s cut to 20 s.
                    ffmpeg_command = new String[]{ //normal speed = 1.0
                            "-ffmpeg", //to use ffmpeg command add this in first array index
                            "-ss",
                            new_start_time_string,
                            "-t",
                            video_duration,
                            "-i",
                            file_path_source,
                            "-an", //for remove audio
                            "-filter:v",
                            "setpts=2.0*PTS",
                            "-s",
                            "1280x720",
                            "-b:v",
                            "2097k", //video bite rate
                            "-r",
                            "60", //video frame rate
                            "-vcodec",
                            "mpeg4",
                            "-preset",
                            "ultrafast",
                            file_path_output};
                    break;
                case "3.0x":
                    ffmpeg_command = new String[]{ //normal speed = 1.0
                            "-ffmpeg", //to use ffmpeg command add this in first array index
                            "-ss",
                            new_start_time_string,
                            "-t",
                            video_duration,
                            "-i",
                            file_path_source,
                            "-an", //for remove audio
                            "-filter:v",
                            "setpts=3.0*PTS",
                            "-s",
                            "1280x720",
                            "-b:v",
                            "2097k", //video bite rate
                            "-r",
                            "60", //video frame rate
                            "-vcodec",
                            "mpeg4",
                            "-preset",
                            "ultrafast",
                            file_path_output};
                    break;
                case "4.0x":
                    ffmpeg_command = new String[]{ //normal speed = 1.0
                            "-ffmpeg", //to use ffmpeg command add this in first array index
                            "-ss",
                            new_start_time_string,
                            "-t",
                            video_duration,
                            "-i",
                            file_path_source,
                            "-an", //for remove audio
                            "-filter:v",
                            "setpts=4.0*PTS",
                            "-s",
                            "1280x720",
                            "-b:v",
                            "2097k", //video bite rate
                            "-r",
                            "60", //video frame rate
                            "-vcodec",
                            "mpeg4",
                            "-preset",
                            "ultrafast",
                            file_path_output};
                    break;
                case "6.0x":
                    ffmpeg_command = new String[]{ //normal speed = 1.0
                            "-ffmpeg", //to use ffmpeg command add this in first array index
                            "-ss",
                            new_start_time_string,
                            "-t",
                            video_duration,
                            "-i",
                            file_path_source,
                            "-an", //for remove audio
                            "-filter:v",
                            "setpts=6.0*PTS",
                            "-s",
                            "1280x720",
                            "-b:v",
                            "2097k", //video bite rate
                            "-r",
                            "60", //video frame rate
                            "-vcodec",
                            "mpeg4",
                            "-preset",
                            "ultrafast",
                            file_path_output};
                    break;
                case "8.0x":
                    ffmpeg_command = new String[]{ //normal speed = 1.0
                            "-ffmpeg", //to use ffmpeg command add this in first array index
                            "-ss",
                            new_start_time_string,
                            "-t",
                            video_duration,
                            "-i",
                            file_path_source,
                            "-an", //for remove audio
                            "-filter:v",
                            "setpts=8.0*PTS",
                            "-s",
                            "1280x720",
                            "-b:v",
                            "2097k", //video bite rate
                            "-r",
                            "60", //video frame rate
                            "-vcodec",
                            "mpeg4",
                            "-preset",
                            "ultrafast",
                            file_path_output};
                    break;
            }

        }else {
            // Video and audio are slowed separately: setpts multiplies video timestamps, and
            // atempo sets audio tempo, where values below 1 play slower. One atempo goes no lower
            // than 0.5, so 3x chains 0.5 and 0.6667.
            switch (selected_speed) {
                case "2.0x":
                    // For a 10 s cut at this level, video becomes 10 × 2.0 = 20 s and audio 10 /
                    // 0.5 = 20 s. In every case the output is scaled to 1280x720 whatever the
                    // source's size or aspect ratio.
                    ffmpeg_command = new String[]{ //normal speed = 1.0
                            "-ffmpeg", //to use ffmpeg command add this in first array index
                            "-ss",
                            new_start_time_string,
                            "-t",
                            video_duration,
                            "-i",
                            file_path_source,
                            "-filter_complex",
                            "[0:v]setpts=2.0*PTS[v];[0:a]atempo=0.5[a]",
                            "-map",
                            "[v]",
                            "-map",
                            "[a]",
                            "-s",
                            "1280x720",
                            "-b:v",
                            "2097k", //video bite rate
                            "-r",
                            "60", //video frame rate
                            "-vcodec",
                            "mpeg4",
                            "-preset",
                            "ultrafast",
                            file_path_output};
                    break;
                case "3.0x":
                    ffmpeg_command = new String[]{ //normal speed = 1.0
                            "-ffmpeg", //to use ffmpeg command add this in first array index
                            "-ss",
                            new_start_time_string,
                            "-t",
                            video_duration,
                            "-i",
                            file_path_source,
                            "-filter_complex",
                            "[0:v]setpts=3.0*PTS[v];[0:a]atempo=0.5,atempo=0.6667[a]",
                            "-map",
                            "[v]",
                            "-map",
                            "[a]",
                            "-s",
                            "1280x720",
                            "-b:v",
                            "2097k", //video bite rate
                            "-r",
                            "60", //video frame rate
                            "-vcodec",
                            "mpeg4",
                            "-preset",
                            "ultrafast",
                            file_path_output};
                    break;
                case "4.0x":
                    ffmpeg_command = new String[]{ //normal speed = 1.0
                            "-ffmpeg", //to use ffmpeg command add this in first array index
                            "-ss",
                            new_start_time_string,
                            "-t",
                            video_duration,
                            "-i",
                            file_path_source,
                            "-filter_complex",
                            "[0:v]setpts=4.0*PTS[v];[0:a]atempo=0.5,atempo=0.5[a]",
                            "-map",
                            "[v]",
                            "-map",
                            "[a]",
                            "-s",
                            "1280x720",
                            "-b:v",
                            "2097k", //video bite rate
                            "-r",
                            "60", //video frame rate
                            "-vcodec",
                            "mpeg4",
                            "-preset",
                            "ultrafast",
                            file_path_output};
                    break;
                case "6.0x":
                    ffmpeg_command = new String[]{ //normal speed = 1.0
                            "-ffmpeg", //to use ffmpeg command add this in first array index
                            "-ss",
                            new_start_time_string,
                            "-t",
                            video_duration,
                            "-i",
                            file_path_source,
                            "-filter_complex",
                            "[0:v]setpts=6.0*PTS[v];[0:a]atempo=0.5,atempo=0.5,atempo=0.6667[a]",
                            "-map",
                            "[v]",
                            "-map",
                            "[a]",
                            "-s",
                            "1280x720",
                            "-b:v",
                            "2097k", //video bite rate
                            "-r",
                            "60", //video frame rate
                            "-vcodec",
                            "mpeg4",
                            "-preset",
                            "ultrafast",
                            file_path_output};
                    break;
                case "8.0x":
                    // At this level the two factors match exactly: a 10 s cut gives 10 × 8.0 = 80
                    // s of video and 10 / (0.5 × 0.5 × 0.5) = 80 s of audio.
                    ffmpeg_command = new String[]{ //normal speed = 1.0
                            "-ffmpeg", //to use ffmpeg command add this in first array index
                            "-ss",
                            new_start_time_string,
                            "-t",
                            video_duration,
                            "-i",
                            file_path_source,
                            "-filter_complex",
                            "[0:v]setpts=8.0*PTS[v];[0:a]atempo=0.5,atempo=0.5,atempo=0.5[a]",
                            "-map",
                            "[v]",
                            "-map",
                            "[a]",
                            "-s",
                            "1280x720",
                            "-b:v",
                            "2097k", //video bite rate
                            "-r",
                            "60", //video frame rate
                            "-vcodec",
                            "mpeg4",
                            "-preset",
                            "ultrafast",
                            file_path_output};
                    break;
            }

        }

        // Stores the full source duration reported by AppConstants.getDuration for the file path,
        // cast to int.
        TotalFinalDuration = (int)AppConstants.getDuration(this, Uri.parse(file_path_source));

        // The dialog is shown before subscribing, so it is already up if the subscriber finishes
        // or fails quickly and calls HideProgressDialog.
        ShowProgressDialog();

        MyRxFFmpegSubscriber myRxFFmpegSubscriber = new MyRxFFmpegSubscriber();
        // The outcome arrives only through the subscriber callbacks; this method returns without
        // waiting for the encode.
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(ffmpeg_command)
                .subscribe(myRxFFmpegSubscriber);
    }

    /**
     * Builds a new modal progress dialog each time and keeps it in dialog_progress so
     * HideProgressDialog can close it later.
     */
    protected void ShowProgressDialog() {
        dialog_progress = new Dialog(SlowMotionVideoActivity.this, R.style.TransparentBackground);
        dialog_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_progress.setContentView(R.layout.dialog_video_progress);
        // Back and outside touches cannot dismiss it; only the cancel button or a subscriber
        // callback closes it.
        dialog_progress.setCancelable(false);

        final TextView header_text = dialog_progress.findViewById(R.id.dialog_progress_txt_header);
        final TextView message_text = dialog_progress.findViewById(R.id.dialog_progress_txt_message);
        final Button cancel_button = dialog_progress.findViewById(R.id.dialog_progress_btn_cancel);

        String title = getResources().getString(R.string.lbl_video_creation_header);
        String message = getResources().getString(R.string.lbl_video_creation_message);

        header_text.setText(title);
        message_text.setText(message);
        cancel_button.setText(getResources().getString(R.string.lbl_cancel));

        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the running command, deletes the partial output if it already exists on
                // disk, then closes the dialog.
                RxFFmpegInvoke.getInstance().exit();
                if (dest_video_file != null && dest_video_file.exists()) {
                    AppConstants.deleteCancelFile(SlowMotionVideoActivity.this, dest_video_file.toString());
                }
                dialog_progress.dismiss();
            }
        });
        dialog_progress.show();
    }

    /**
     * The null check covers subscriber callbacks that arrive before any dialog has been created.
     */
    protected void HideProgressDialog() {
        if (dialog_progress != null) {
            dialog_progress.dismiss();
        }
    }

    /**
     * Receives the RxFFmpeg callbacks for one encode and moves the screen forward. On finish it
     * may show an interstitial or open the preview; on error it shows a toast; on cancel it only
     * hides the dialog.
     */
    public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {
        public MyRxFFmpegSubscriber() {
        }

        @Override
        public void onFinish() {
            Log.e("TAG", "finish");
            HideProgressDialog();
            // Stops the preview so the player is not still running when the screen moves on to the
            // result.
            if(my_video_view != null && my_video_view.isPlaying()) {
                my_video_view.stopPlayback();
            }

            // The interstitial path is tried only for users flagged GOOGLE_PLAY_STORE_USER_ONLY
            // who have not removed ads; everyone else goes straight to the preview.
            if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {
                if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
                    ShowAdMobInterstitialAd();
                } else {
                    VideoPreviewScreen();
                }
            }else {
                VideoPreviewScreen();
            }
        }

        @Override
        public void onCancel() {
            HideProgressDialog();
        }

        /**
         * Progress is only logged; the dialog shows a fixed message rather than a percentage.
         */
        @Override
        public void onProgress(int progress, long progressTime) {
            Log.e("TAG", "" + progress);
        }

        /**
         * The raw FFmpeg error goes to the log, while the user sees a generic toast and stays on
         * this screen to try again.
         */
        @Override
        public void onError(String error) {
            Log.e("TAG", "" + error);
            HideProgressDialog();
            String simple_error = "Video Creation failed. Please check log for the details!";
            EUGeneralClass.ShowErrorToast(SlowMotionVideoActivity.this, simple_error);
        }
    }

    /**
     * Passes the new file's path under the same KEY_VIDEO_PATH key this screen reads, then
     * finishes, so Back from the preview does not return here.
     */
    private void VideoPreviewScreen() {
        Intent intent = new Intent(SlowMotionVideoActivity.this, VideoPreviewActivity.class);
        intent.putExtra(AppConstants.KEY_VIDEO_PATH, dest_video_file.toString());
        startActivity(intent);
        finish();
    }

    /**
     * Builds Movies/APP_FOLDER_NAME/EDITED_VIDEO_FOLDER_NAME on public external storage; mkdirs
     * also creates any missing parent folders.
     */
    private void SaveVideoFolder() {
        String output_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + AppConstants.APP_FOLDER_NAME + File.separator + AppConstants.EDITED_VIDEO_FOLDER_NAME;
        output_video_dir = new File(output_dir);
        if (!output_video_dir.exists()) {
            output_video_dir.mkdirs();
        }
    }

    /**
     * Uses the toolbar from the layout as the action bar and shows the title through a custom
     * TextView instead of the built-in one.
     */
    private void setUpActionBar() {
        Toolbar toolbar = this.findViewById(R.id.toolbar_actionbar);
        TextView textView = this.findViewById(R.id.toolbar_title);
        String title = getResources().getString(R.string.lbl_header_slow_motion_video);
        textView.setText(title);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The built-in title is hidden so it does not appear twice next to toolbar_title.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tool_back_white);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The toolbar's up arrow arrives as android.R.id.home and is routed through onBackPressed, so
     * it gets the same cleanup as the hardware Back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Polling loop for playback progress. Each message updates the seek bar marker from the
     * current position and either schedules another check in 50 ms or pauses at the end of the
     * selection.
     */
    private class StateObserver extends Handler {
        /**
         * True while a message is queued but not yet handled; it stops repeated start calls from
         * creating parallel loops.
         */
        private boolean alreadyStarted = false;

        private Runnable observerWork = new Runnable() {
            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };

        /**
         * Sends message 0 only when no loop is pending, so rapid play presses never queue a second
         * loop.
         */
        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared first so the rescheduled Runnable can queue the next message.
            alreadyStarted = false;
            videoSliceSeekBar.videoPlayingProgress(my_video_view.getCurrentPosition());
            // Continues while playing and before the right thumb. With the right thumb at 8 000
            // ms, a position of 7 960 ms reschedules, while 8 010 ms goes to the stop branch.
            if (my_video_view.isPlaying() && my_video_view.getCurrentPosition() < videoSliceSeekBar.getRightProgress()) {
                postDelayed(observerWork, 50);
            } else {
                // The pause happens only if playback is still running; if the user already paused,
                // only the slice and marker are reset.
                if (my_video_view.isPlaying()) {
                    my_video_view.pause();
                    play_pause = false;
                    img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
                }
                videoSliceSeekBar.setSliceBlocked(false);
                videoSliceSeekBar.removeVideoStatusThumb();
            }
        }
    }

    /**
     * On every resume the player returns to the saved position, the icon shows play, and the ad
     * setup runs again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Returns the player to the position stored in VideoPlayerState.
        my_video_view.seekTo(videoPlayerState.getCurrentTime());
        play_pause = false;
        if (play_pause) {
            img_play_pause_video.setImageResource(R.drawable.ic_vector_pause_video);
        } else {
            img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
        }

        // Called on each resume, so ads are requested again whenever the screen comes back to the
        // foreground.
        AdMobConsent();
    }

    /**
     * Ad decision tree: ads removed or offline hides the ad area; an EEA user without consent
     * starts EUGeneralClass's consent process; any other user goes on to AdsProcess.
     */
    private void AdMobConsent() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
            if (EUGeneralClass.isOnline(this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER", false)) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)) {
                        AdsProcess();
                    } else {
                        EUGeneralClass.DoConsentProcess(this, this);
                    }
                } else {
                    AdsProcess();
                }
            } else {
                //offline
                HideViews();
            }
        } else {
            HideViews();
        }
    }

    /**
     * Ads load only for users flagged GOOGLE_PLAY_STORE_USER_ONLY; for others the ad area is
     * hidden.
     */
    private void AdsProcess() {
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {
            LoadAdMobBannerAd();
            LoadAdMobInterstitialAd();
        } else {
            HideViews();
        }
    }

    /**
     * Looks up the ad container itself because it may run before any banner code has set
     * rel_ad_layout.
     */
    private void HideViews() {
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }

    /**
     * Requests an adaptive banner and adds a newly created AdView to the ad container, making the
     * container visible first.
     */
    private void LoadAdMobBannerAd() {
        Bundle extras = new Bundle();
        // The AdMob "npa" extra set to "1" asks for non-personalized ads; it is attached only when
        // SHOW_NON_PERSONALIZE_ADS is set.
        extras.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            banner_adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            banner_adRequest = new AdRequest.Builder().build();
        }

        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.VISIBLE);

        AdView ad_view = new AdView(this);

        ad_view.setAdSize(getAdSize());
        ad_view.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);

        ad_view.loadAd(banner_adRequest);
        // The banner of an earlier resume is replaced, not stacked.
        rel_ad_layout.removeAllViews();
        rel_ad_layout.addView(ad_view);
    }

    /**
     * Returns an anchored adaptive banner size for the current orientation, using the screen width
     * in dp. On R and later it reads the width from the configuration; before R it converts from
     * display metrics.
     */
    private AdSize getAdSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Configuration config = getResources().getConfiguration();
            int adWidth = config.screenWidthDp;
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    this, adWidth);
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // Pixels are divided by density to get dp: 1080 px at density 2.75 gives 392 dp.
            int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        }
    }

    /**
     * Starts an asynchronous interstitial load and stores the result in ad_mob_interstitial. Any
     * exception thrown while building or starting the request is printed and otherwise ignored.
     */
    private void LoadAdMobInterstitialAd() {
        try {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
                interstitial_adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                interstitial_adRequest = new AdRequest.Builder().build();
            }

            // Loading is asynchronous, so an encode that finishes before this callback will find
            // ad_mob_interstitial still null and go straight to the preview.
            InterstitialAd.load(this, EUGeneralHelper.ad_mob_interstitial_ad_id, interstitial_adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            // The interstitialAd reference will be null until an ad is loaded.
                            ad_mob_interstitial = interstitialAd;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            ad_mob_interstitial = null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the interstitial only when one is loaded and the app process is at least STARTED;
     * otherwise it opens the preview at once, so the user always moves forward.
     */
    private void ShowAdMobInterstitialAd() {
        if (ad_mob_interstitial != null) {
            // ProcessLifecycleOwner reports the whole app's state, so an encode that completes
            // while the app is in the background skips the ad.
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                DisplayInterstitialAd();
            }else {
                VideoPreviewScreen();
            }
        } else {
            VideoPreviewScreen();
        }
    }

    /**
     * Registers callbacks before showing. The preview opens only after the user dismisses the ad,
     * and the stored reference is cleared once the ad appears.
     */
    private void DisplayInterstitialAd() {
        if (ad_mob_interstitial != null) {
            ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // An ad that cannot be shown does not hold the user here.
                    VideoPreviewScreen();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Dismissal is the point where the flow continues to the result screen.
                    VideoPreviewScreen();
                }

                // Clearing the reference makes ShowAdMobInterstitialAd fall back to the preview if
                // it is asked again before a new ad loads.
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    ad_mob_interstitial = null;
                }
            });
        }
        ad_mob_interstitial.show(SlowMotionVideoActivity.this);
        // Clears EUGeneralHelper.is_show_open_ad right after the show is requested.
        EUGeneralHelper.is_show_open_ad = false;
    }

    /**
     * BackScreen runs after the superclass handling to stop playback and apply the exit
     * transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BackScreen();
    }

    /**
     * Stops any running preview, finishes the activity, then applies the custom exit animation;
     * the animation has to come after finish to apply to this exit.
     */
    private void BackScreen() {
        if(my_video_view != null && my_video_view.isPlaying()) {
            my_video_view.stopPlayback();
        }
        finish();
        AppConstants.overridePendingTransitionExit(this);
    }

}
