/*
 * Lets the user pick a time range of a local video and a speed, then re-encodes that range faster
 * with FFmpeg and opens the result in VideoPreviewActivity. SetView reads the path from the
 * launching intent and wires the VideoView to a VideoSliceSeekBar whose thumbs write start and
 * stop into a shared VideoPlayerState. Saving asks whether to keep audio, builds an argument array
 * in FastForwardVideoProcess and runs it through RxFFmpegInvoke. MyRxFFmpegSubscriber closes the
 * progress dialog and may show a loaded interstitial before the preview. StateObserver polls
 * playback every 50 ms, and onResume runs the ad consent chain.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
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
 * Holds all UI and job state as instance fields, and every listener below is an anonymous inner
 * class that reads and writes them directly.
 */
public class FastForwardVideoActivity extends AppCompatActivity {

    /**
     * source_video_file comes from the intent path. dest_video_file is assigned for each job in
     * FastForwardVideoProcess and read by the cancel button and by VideoPreviewScreen.
     * output_video_dir is fixed once by SaveVideoFolder.
     */
    File source_video_file, dest_video_file, output_video_dir;
    /**
     * Argument array of the most recent job; it keeps its previous value when selected_speed
     * matches none of the case labels in FastForwardVideoProcess.
     */
    String[] ffmpeg_command;
    /**
     * Shared between the seek bar listener, which writes start and stop, and
     * FastForwardVideoProcess, which reads start and duration; SetView replaces it with a retained
     * instance when the framework returns one.
     */
    private VideoPlayerState videoPlayerState = new VideoPlayerState();
    /**
     * Created together with the activity, so its Handler is bound to the looper of the thread that
     * constructs the activity.
     */
    private StateObserver videoStateObserver = new StateObserver();
    /**
     * Thumb positions in milliseconds, copied from the seek bar. totalOutputVideoDuration is set
     * from the state's duration whenever a job starts.
     */
    int start_time_value = 0, end_time_value = 0, totalOutputVideoDuration = 0, TotalFinalDuration = 0;
    /**
     * The speed starts at the 2.0x constant here, but DefaultSelection overwrites it with the 4.0x
     * constant while SetView runs.
     */
    String video_path = "", selected_speed = AppConstants.SPEED_2_0_x;
    /**
     * Set by the confirm dialog just before the job is built; it chooses between the branch with
     * "-an" and the audio filter graph.
     */
    boolean isRemoveAudio = false;
    /**
     * Display strings produced by AppConstants.formatTimeUnit from the thumb positions, shown in
     * the start and end labels.
     */
    String start_time_string = "00", end_time_string = "00";

    /**
     * Taken from the intent's data; the player and the FFmpeg input use the path extra, not this
     * URI.
     */
    Uri videoURI;

    VideoView my_video_view;
    VideoSliceSeekBar videoSliceSeekBar;
    TextView txt_start_time, txt_end_time, txt_video_name, txt_video_size, txt_2_x, txt_3_x, txt_4_x, txt_6_x, txt_8_x;
    ImageView img_play_pause_video;
    Dialog dialog_progress;
    RelativeLayout rel_video_view, rel_ad_layout, rel_2_x, rel_3_x, rel_4_x, rel_6_x, rel_8_x, rel_save_video;

    /**
     * Play state for the icon; it is cleared on completion, on resume and when StateObserver
     * pauses at the end of the slice.
     */
    boolean play_pause = false;
    Animation push_animation;

    AdRequest banner_adRequest;
    AdRequest interstitial_adRequest;
    /**
     * Set by the load callback and cleared when a load fails or once the ad is shown, so a
     * non-null value means a loaded ad that has not been shown yet.
     */
    InterstitialAd ad_mob_interstitial;
    /**
     * Static handle to the latest instance, assigned in SetView.
     */
    public static Activity fast_forward_video_activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the enter transition before the layout is built in SetView.
        AppConstants.overridePendingTransitionEnter(this);
        SetView();
    }

    /**
     * Order matters here: the layout must be set before any findViewById, and DefaultSelection
     * must run after the speed views are looked up, because it dereferences those fields.
     */
    private void SetView() {
        setContentView(R.layout.activity_fast_forward);

        fast_forward_video_activity = this;
        // An empty VmPolicy builder enables no detections, so this replaces the process VM policy
        // with one that applies no penalties.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);
        setUpActionBar();

        //Save Video Folder
        SaveVideoFolder();

        videoURI = getIntent().getData();

        // Path extra supplied by the launching screen; it drives the name and size labels, the
        // player and the FFmpeg input.
        video_path = getIntent().getStringExtra(AppConstants.KEY_VIDEO_PATH);

        rel_video_view = findViewById(R.id.fast_forward_rel_video);
        img_play_pause_video = findViewById(R.id.fast_forward_img_play_pause);
        my_video_view = findViewById(R.id.fast_forward_video_view);
        videoSliceSeekBar = findViewById(R.id.fast_forward_video_seekbar);
        txt_start_time = findViewById(R.id.fast_forward_txt_start_time);
        txt_end_time = findViewById(R.id.fast_forward_txt_end_time);
        txt_video_name = findViewById(R.id.fast_forward_txt_video_name);
        txt_video_size = findViewById(R.id.fast_forward_txt_video_size);

        rel_2_x = findViewById(R.id.fast_forward_rel_2_x);
        rel_3_x = findViewById(R.id.fast_forward_rel_3_x);
        rel_4_x = findViewById(R.id.fast_forward_rel_4_x);
        rel_6_x = findViewById(R.id.fast_forward_rel_6_x);
        rel_8_x = findViewById(R.id.fast_forward_rel_8_x);

        txt_2_x = findViewById(R.id.fast_forward_txt_2_x);
        txt_3_x = findViewById(R.id.fast_forward_txt_3_x);
        txt_4_x = findViewById(R.id.fast_forward_txt_4_x);
        txt_6_x = findViewById(R.id.fast_forward_txt_6_x);
        txt_8_x = findViewById(R.id.fast_forward_txt_8_x);

        rel_save_video = findViewById(R.id.fast_forward_rel_save);

        //Default Selection
        DefaultSelection();


        // Player and info setup run only when a path was given; the speed and save listeners
        // further down are registered either way.
        if (video_path != null) {
            source_video_file = new File(video_path);
            txt_video_name.setText(source_video_file.getName().trim());
            // Size label formatted by AppConstants.getStringSizeLengthFile from the file length in
            // bytes.
            txt_video_size.setText(AppConstants.getStringSizeLengthFile(source_video_file.length()));

            // An object retained through onRetainCustomNonConfigurationInstance across a
            // configuration change is reused so that start, stop and current time carry over (the
            // framework's own holder is not one); otherwise the fresh state only receives the
            // filename.
            Object object = getLastCustomNonConfigurationInstance();
            if (object != null) {
                videoPlayerState = (VideoPlayerState) object;
            } else {
                videoPlayerState.setFilename(video_path);
            }

            //Play Video
            my_video_view.setVideoPath(video_path);
            // Positions the player at 100 ms before any playback; onResume later seeks to the
            // state's current time.
            my_video_view.seekTo(100);
            // Asks the media scanner to index the source file through the scan-file broadcast.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(source_video_file)));

            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and only the toast appears.
            my_video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    EUGeneralClass.ShowErrorToast(FastForwardVideoActivity.this, "Can't play video!");
                    return true;
                }
            });

            end_time_string = AppConstants.formatTimeUnit(my_video_view.getDuration());

            // The seek bar is configured only once the media is prepared, because mp.getDuration
            // is known only then; the range starts as the whole clip.
            my_video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoSliceSeekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
                        @Override
                        public void SeekBarValueChanged(int leftThumb, int rightThumb) {

                            // When the selected thumb is 1, the preview jumps to the left thumb's
                            // position so the frame shown follows the new start.
                            if (videoSliceSeekBar.getSelectedThumb() == 1) {
                                my_video_view.seekTo(videoSliceSeekBar.getLeftProgress());
                            }

                            start_time_string = AppConstants.formatTimeUnit(leftThumb);
                            end_time_string = AppConstants.formatTimeUnit(rightThumb);
                            start_time_value = leftThumb;
                            end_time_value = rightThumb;

                            txt_start_time.setText(start_time_string);
                            txt_end_time.setText(end_time_string);

                            // FastForwardVideoProcess later reads these bounds as the cut; for
                            // example, thumbs at 3000 and 9000 ms give start 3000 and stop 9000.
                            videoPlayerState.setStart(start_time_value);
                            videoPlayerState.setStop(end_time_value);
                        }
                    });
                    end_time_string = AppConstants.formatTimeUnit(mp.getDuration());

                    // Max, left and right are all in milliseconds from the prepared player; a 65 s
                    // clip gives max 65000, left 0 and right 65000.
                    videoSliceSeekBar.setMaxValue(mp.getDuration());
                    videoSliceSeekBar.setLeftProgress(0);
                    videoSliceSeekBar.setRightProgress(mp.getDuration());
                }
            });

            my_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the natural end of the clip, the flag and the icon go back to the play
                    // state.
                    play_pause = false;
                    img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
                }
            });
            img_play_pause_video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The icon is chosen from the state before the toggle, so a playing video gets
                    // the play icon at the moment performVideoViewClick pauses it.
                    if (my_video_view != null && my_video_view.isPlaying()) {
                        img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
                    } else {
                        img_play_pause_video.setImageResource(R.drawable.ic_vector_pause_video);
                    }
                    performVideoViewClick();
                }
            });
        }

        // Each speed button highlights itself, resets the other four to normal and stores one
        // SPEED constant; that value selects the switch case in FastForwardVideoProcess.
        rel_2_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rel_2_x.setBackgroundResource(R.drawable.function_round_bg_selected);
                rel_3_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_4_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_6_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_8_x.setBackgroundResource(R.drawable.function_round_bg_normal);

                txt_2_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_selected));
                txt_3_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_4_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_6_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_8_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));

                selected_speed = AppConstants.SPEED_2_0_x;
            }
        });
        rel_3_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rel_2_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_3_x.setBackgroundResource(R.drawable.function_round_bg_selected);
                rel_4_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_6_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_8_x.setBackgroundResource(R.drawable.function_round_bg_normal);

                txt_2_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_3_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_selected));
                txt_4_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_6_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_8_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));

                selected_speed = AppConstants.SPEED_3_0_x;
            }
        });
        rel_4_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rel_2_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_3_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_4_x.setBackgroundResource(R.drawable.function_round_bg_selected);
                rel_6_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_8_x.setBackgroundResource(R.drawable.function_round_bg_normal);

                txt_2_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_3_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_4_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_selected));
                txt_6_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_8_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));

                selected_speed = AppConstants.SPEED_4_0_x;
            }
        });
        rel_6_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rel_2_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_3_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_4_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_6_x.setBackgroundResource(R.drawable.function_round_bg_selected);
                rel_8_x.setBackgroundResource(R.drawable.function_round_bg_normal);

                txt_2_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_3_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_4_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_6_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_selected));
                txt_8_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));

                selected_speed = AppConstants.SPEED_6_0_x;
            }
        });
        rel_8_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rel_2_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_3_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_4_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_6_x.setBackgroundResource(R.drawable.function_round_bg_normal);
                rel_8_x.setBackgroundResource(R.drawable.function_round_bg_selected);

                txt_2_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_3_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_4_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_6_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
                txt_8_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_selected));

                selected_speed = AppConstants.SPEED_8_0_x;
            }
        });

        // Saving always goes through the audio choice dialog, and the job starts only from that
        // dialog's buttons.
        rel_save_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConformVideoOptionDialog();
            }
        });
    }

    /**
     * Starts with the 4x option highlighted and selected, using the same backgrounds and colors
     * that the 4x listener applies.
     */
    private void DefaultSelection() {
        rel_2_x.setBackgroundResource(R.drawable.function_round_bg_normal);
        rel_3_x.setBackgroundResource(R.drawable.function_round_bg_normal);
        rel_4_x.setBackgroundResource(R.drawable.function_round_bg_selected);
        rel_6_x.setBackgroundResource(R.drawable.function_round_bg_normal);
        rel_8_x.setBackgroundResource(R.drawable.function_round_bg_normal);

        txt_2_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
        txt_3_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
        txt_4_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_selected));
        txt_6_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));
        txt_8_x.setTextColor(ContextCompat.getColor(FastForwardVideoActivity.this, R.color.function_text_color_normal));

        selected_speed = AppConstants.SPEED_4_0_x;
    }

    /**
     * Toggles playback. Pausing unblocks the slice and removes the progress thumb. Starting always
     * restarts from the left thumb rather than from the paused position, draws progress from there
     * and starts StateObserver polling.
     */
    private void performVideoViewClick() {
        if (my_video_view != null) {
            if (my_video_view.isPlaying()) {
                my_video_view.pause();
                videoSliceSeekBar.setSliceBlocked(false);
                videoSliceSeekBar.removeVideoStatusThumb();
            } else {
                my_video_view.seekTo(videoSliceSeekBar.getLeftProgress());
                my_video_view.start();
                videoSliceSeekBar
                        .videoPlayingProgress(videoSliceSeekBar.getLeftProgress());
                videoStateObserver.startVideoProgressObserving();
            }
        }
    }

    private void ConformVideoOptionDialog() {
        final Dialog conform_dialog = new Dialog(this, R.style.TransparentBackground);
        conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        conform_dialog.setContentView(R.layout.dialog_options);

        TextView txt_header = conform_dialog.findViewById(R.id.dialog_options_txt_header);
        TextView txt_message = conform_dialog.findViewById(R.id.dialog_options_txt_message);
        Button btn_1 = conform_dialog.findViewById(R.id.dialog_options_btn_with_audio);
        Button btn_2 = conform_dialog.findViewById(R.id.dialog_options_btn_remove_audio);

        String str_header = getResources().getString(R.string.lbl_slow_fast_option_title);
        String str_message = getResources().getString(R.string.lbl_slow_fast_option_desc);

        txt_header.setText(str_header);
        txt_message.setText(str_message);
        btn_1.setText(getResources().getString(R.string.lbl_video_with_audio));
        btn_2.setText(getResources().getString(R.string.lbl_remove_audio));

        btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // isRemoveAudio must be set before FastForwardVideoProcess, which reads it to
                    // pick the command branch; the dialog is dismissed after that call returns.
                    isRemoveAudio = false;
                    FastForwardVideoProcess();
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
                conform_dialog.dismiss();
            }
        });

        btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isRemoveAudio = true;
                FastForwardVideoProcess();
                conform_dialog.dismiss();
            }
        });

        conform_dialog.show();
    }

    /**
     * Builds and starts one FFmpeg job: start and length in seconds taken from the state, a
     * timestamped output path in output_video_dir, then one of ten argument arrays chosen by
     * isRemoveAudio and selected_speed.
     */
    private void FastForwardVideoProcess() {

        // Both strings hold seconds with the milliseconds kept; for example, start 12500 ms gives
        // "12.5" and a 7900 ms duration gives "7.9". They feed -ss and -t.
        String start_time_seconds = String.valueOf(videoPlayerState.getStart() / 1000.0);
        String duration_time_seconds = String.valueOf(videoPlayerState.getDuration() / 1000.0);
        totalOutputVideoDuration = videoPlayerState.getDuration();

        //Parameters
        String in_path = source_video_file.getAbsolutePath().trim();

        //Create Out Put File Name
        String out_time_stamp = new SimpleDateFormat(AppConstants.TIME_FORMAT, Locale.US).format(new Date());
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is; the file name
        // is the prefix, then the timestamp, then ".mp4".
        String str_output_video_name = AppConstants.FAST_FORWARD_VIDEO_NAME + out_time_stamp + ".mp4";
        dest_video_file = new File(output_video_dir + File.separator + str_output_video_name);
        String out_path = dest_video_file.getAbsolutePath().trim();

        // With -ss before -i the input is seeked, -t limits how much is read, and -an drops audio.
        // setpts=PTS/n divides video timestamps by n, so playback speeds up n times; PTS/2 turns a
        // 10 s cut into 5 s. Output is scaled to 1280x720 at 60 fps and 2097k with the mpeg4 encoder.
        if (isRemoveAudio) {
            switch (selected_speed) {
                case "2.0x":
                    ffmpeg_command = new String[]{"-ffmpeg", "-ss", start_time_seconds, "-t", duration_time_seconds, "-i", in_path, "-an", "-filter:v", "setpts=PTS/2", "-s", "1280x720", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", "-preset", "ultrafast", out_path};
                    break;
                case "3.0x":
                    ffmpeg_command = new String[]{"-ffmpeg", "-ss", start_time_seconds, "-t", duration_time_seconds, "-i", in_path, "-an", "-filter:v", "setpts=PTS/3", "-s", "1280x720", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", "-preset", "ultrafast", out_path};
                    break;
                case "4.0x":
                    ffmpeg_command = new String[]{"-ffmpeg", "-ss", start_time_seconds, "-t", duration_time_seconds, "-i", in_path, "-an", "-filter:v", "setpts=PTS/4", "-s", "1280x720", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", "-preset", "ultrafast", out_path};
                    break;
                case "6.0x":
                    ffmpeg_command = new String[]{"-ffmpeg", "-ss", start_time_seconds, "-t", duration_time_seconds, "-i", in_path, "-an", "-filter:v", "setpts=PTS/6", "-s", "1280x720", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", "-preset", "ultrafast", out_path};
                    break;
                case "8.0x":
                    ffmpeg_command = new String[]{"-ffmpeg", "-ss", start_time_seconds, "-t", duration_time_seconds, "-i", in_path, "-an", "-filter:v", "setpts=PTS/8", "-s", "1280x720", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", "-preset", "ultrafast", out_path};
                    break;
            }
        } else {
            // The filter graph speeds up video through setpts and audio through atempo, and -map
            // writes only the labelled outputs [v] and [a]. atempo speeds audio up by the same n;
            // one atempo goes no higher than 2.0 in older FFmpeg builds, so 3x chains 2.0 and 1.5.
            // A source with no audio stream makes [0:a] fail, and that failure reaches onError.
            switch (selected_speed) {
                case "2.0x":
                    ffmpeg_command = new String[]{"-ffmpeg", "-ss", start_time_seconds, "-t", duration_time_seconds, "-i", in_path, "-filter_complex", "[0:v]setpts=PTS/2[v];[0:a]atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-s", "1280x720", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", "-preset", "ultrafast", out_path};
                    break;
                case "3.0x":
                    ffmpeg_command = new String[]{"-ffmpeg", "-ss", start_time_seconds, "-t", duration_time_seconds, "-i", in_path, "-filter_complex", "[0:v]setpts=PTS/3[v];[0:a]atempo=2.0,atempo=1.5[a]", "-map", "[v]", "-map", "[a]", "-s", "1280x720", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", "-preset", "ultrafast", out_path};
                    break;
                case "4.0x":
                    ffmpeg_command = new String[]{"-ffmpeg", "-ss", start_time_seconds, "-t", duration_time_seconds, "-i", in_path, "-filter_complex", "[0:v]setpts=PTS/4[v];[0:a]atempo=2.0,atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-s", "1280x720", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", "-preset", "ultrafast", out_path};
                    break;
                case "6.0x":
                    ffmpeg_command = new String[]{"-ffmpeg", "-ss", start_time_seconds, "-t", duration_time_seconds, "-i", in_path, "-filter_complex", "[0:v]setpts=PTS/6[v];[0:a]atempo=2.0,atempo=2.0,atempo=1.5[a]", "-map", "[v]", "-map", "[a]", "-s", "1280x720", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", "-preset", "ultrafast", out_path};
                    break;
                case "8.0x":
                    ffmpeg_command = new String[]{"-ffmpeg", "-ss", start_time_seconds, "-t", duration_time_seconds, "-i", in_path, "-filter_complex", "[0:v]setpts=PTS/8[v];[0:a]atempo=2.0,atempo=2.0,atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-s", "1280x720", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", "-preset", "ultrafast", out_path};
                    break;
            }
        }

        // Duration of the whole source from AppConstants.getDuration, truncated to int and stored
        // before the job starts.
        TotalFinalDuration = (int) AppConstants.getDuration(this, Uri.parse(in_path));

        // The progress dialog is shown before subscribing, so it exists by the time a subscriber
        // callback calls HideProgressDialog.
        ShowProgressDialog();
        MyRxFFmpegSubscriber myRxFFmpegSubscriber = new MyRxFFmpegSubscriber();

        RxFFmpegInvoke rxFFmpegInvoke = RxFFmpegInvoke.getInstance();
        rxFFmpegInvoke.runCommandRxJava(ffmpeg_command).subscribe(myRxFFmpegSubscriber);
    }

    /**
     * Receives the FFmpeg job's outcome. Every terminal callback hides the progress dialog, and
     * only onFinish moves on, either to the interstitial or straight to the preview.
     */
    public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {
        @Override
        public void onFinish() {
            Log.e("TAG", "finish");
            HideProgressDialog();
            // Stops the preview before leaving the screen, so the player is not left running
            // behind the next activity.
            if (my_video_view != null && my_video_view.isPlaying()) {
                my_video_view.stopPlayback();
            }
            // An interstitial is tried only for users flagged GOOGLE_PLAY_STORE_USER_ONLY who do
            // not have REMOVE_ADS; every other combination opens the preview at once.
            if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {
                if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
                    ShowAdMobInterstitialAd();
                } else {
                    VideoPreviewScreen();
                }
            } else {
                VideoPreviewScreen();
            }
        }

        @Override
        public void onProgress(int progress, long progressTime) {
            // Progress is only logged; no on-screen value is updated from it.
            Log.e("TAG", "" + progress);
        }

        @Override
        public void onCancel() {
            HideProgressDialog();
        }

        @Override
        public void onError(String message) {
            // On failure the user stays on this screen with the same range and speed, so saving
            // can be started again.
            Log.e("TAG", "" + message);
            HideProgressDialog();
            EUGeneralClass.ShowErrorToast(FastForwardVideoActivity.this, "Video Creation failed. Please check log for the details!");
        }
    }

    /**
     * Builds a new dialog on each call and stores it in dialog_progress. It is not cancelable, so
     * back presses and outside taps leave it open; only the cancel button or HideProgressDialog
     * closes it.
     */
    protected void ShowProgressDialog() {

        dialog_progress = new Dialog(this, R.style.TransparentBackground);
        dialog_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_progress.setContentView(R.layout.dialog_video_progress);
        dialog_progress.setCancelable(false);


        TextView txt_header = dialog_progress.findViewById(R.id.dialog_progress_txt_header);
        TextView txt_message = dialog_progress.findViewById(R.id.dialog_progress_txt_message);
        Button btn_cancel = dialog_progress.findViewById(R.id.dialog_progress_btn_cancel);

        String str_header = getResources().getString(R.string.lbl_video_creation_header);
        String str_message = getResources().getString(R.string.lbl_video_creation_message);

        txt_header.setText(str_header);
        txt_message.setText(str_message);
        btn_cancel.setText(getResources().getString(R.string.lbl_cancel));

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the running command, deletes the partly written output through
                // AppConstants.deleteCancelFile, but only when that file already exists, and then
                // closes the dialog.
                RxFFmpegInvoke.getInstance().exit();
                if (dest_video_file != null && dest_video_file.exists()) {
                    AppConstants.deleteCancelFile(FastForwardVideoActivity.this, dest_video_file.toString());
                }
                dialog_progress.dismiss();
            }
        });

        dialog_progress.show();
    }

    protected void HideProgressDialog() {
        // The null check covers a callback that arrives before any progress dialog was created.
        if (dialog_progress != null) {
            dialog_progress.dismiss();
        }
    }

    /**
     * Hands the output path to VideoPreviewActivity and finishes this screen, so back from the
     * preview does not return here. dest_video_file has been set by FastForwardVideoProcess on
     * every path that reaches this method.
     */
    private void VideoPreviewScreen() {
        Intent intent = new Intent(this, VideoPreviewActivity.class);
        intent.putExtra(AppConstants.KEY_VIDEO_PATH, dest_video_file.toString());
        startActivity(intent);
        finish();
    }

    /**
     * The output folder is the public Movies directory plus APP_FOLDER_NAME and
     * EDITED_VIDEO_FOLDER_NAME, created with its parents when absent; every job writes its output
     * into it.
     */
    private void SaveVideoFolder() {

        //Create Final Target Folder
        File sd_card = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        String base_folder_path = sd_card + File.separator + AppConstants.APP_FOLDER_NAME + File.separator + AppConstants.EDITED_VIDEO_FOLDER_NAME;
        output_video_dir = new File(base_folder_path);
        if (!output_video_dir.exists()) {
            output_video_dir.mkdirs();
        }
    }

    /**
     * Hides the toolbar's own title because the custom TextView shows the header; the home-as-up
     * arrow is handled in onOptionsItemSelected.
     */
    private void setUpActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        TextView txt_header = findViewById(R.id.toolbar_title);

        txt_header.setText(getResources().getString(R.string.lbl_header_fast_forward_video));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tool_back_white);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates blank_menu; the only item handled is the home arrow.
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow takes the same path as the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Polls playback on the handler's looper while a clip plays. Each message moves the seek bar's
     * playing thumb, then either reposts itself after 50 ms or ends the loop once the video is
     * paused or has reached the right thumb.
     */
    private class StateObserver extends Handler {
        /**
         * True while a message is pending, so repeated startVideoProgressObserving calls never
         * start parallel polling chains.
         */
        private boolean alreadyStarted = false;

        private Runnable observerWork = new Runnable() {
            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };

        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared first so that observerWork can queue the next message through
            // startVideoProgressObserving.
            alreadyStarted = false;

            videoSliceSeekBar.videoPlayingProgress(my_video_view.getCurrentPosition());
            // Stopping at getRightProgress is what keeps the preview inside the slice; with the
            // right thumb at 9000 ms, playback pauses once the position is 9000 or more.
            if (!my_video_view.isPlaying()
                    || my_video_view.getCurrentPosition() >= videoSliceSeekBar
                    .getRightProgress()) {
                if (my_video_view.isPlaying()) {
                    my_video_view.pause();
                    play_pause = false;
                    img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
                }
                videoSliceSeekBar.setSliceBlocked(false);
                videoSliceSeekBar.removeVideoStatusThumb();
            } else {
                // A 50 ms delay gives about 20 thumb updates per second while the video plays.
                postDelayed(observerWork, 50);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Moves the player back to the time saved in the state each time the screen returns to the
        // foreground.
        my_video_view.seekTo(videoPlayerState.getCurrentTime());
        // play_pause is cleared just before the check, so the play icon is the one shown here.
        play_pause = false;
        if (play_pause) {
            img_play_pause_video.setImageResource(R.drawable.ic_vector_pause_video);
        } else {
            img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
        }

        // The ad consent and loading chain runs on every resume, not only the first one.
        AdMobConsent();

    }

    /**
     * REMOVE_ADS or no network hides the ad area. EEA users without ADS_CONSENT_SET go through
     * EUGeneralClass.DoConsentProcess instead of loading ads, and everyone else continues to
     * AdsProcess.
     */
    private void AdMobConsent() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
            if (EUGeneralClass.isOnline(this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER", false)) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)) {
                        AdsProcess();
                    } else {
                        EUGeneralClass.DoConsentProcess(this, FastForwardVideoActivity.this);
                    }
                } else {
                    AdsProcess();
                }
            } else {
                HideViews();
            }
        } else {
            HideViews();
        }
    }

    /**
     * Banner and interstitial are loaded together, so an interstitial can be ready by the time a
     * job finishes.
     */
    private void AdsProcess() {
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {
            LoadAdMobBannerAd();
            LoadAdMobInterstitialAd();
        } else {
            HideViews();
        }
    }

    private void HideViews() {
        rel_ad_layout = findViewById(R.id.ad_layout);
        // GONE rather than INVISIBLE, so the empty ad container takes no layout space.
        rel_ad_layout.setVisibility(View.GONE);
    }

    private void LoadAdMobBannerAd() {
        Bundle extras = new Bundle();
        // Passing npa=1 in the AdMobAdapter extras requests non-personalized ads; the bundle is
        // attached only when SHOW_NON_PERSONALIZE_ADS is set.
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
        // Each call creates a new adaptive AdView sized by getAdSize and adds it to the ad
        // container.
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(getAdSize());
        mAdView.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        mAdView.loadAd(banner_adRequest);
        // The banner of an earlier resume is replaced, not stacked.
        rel_ad_layout.removeAllViews();
        rel_ad_layout.addView(mAdView);
    }

    /**
     * Returns an anchored adaptive banner size for the screen width in dp. API 30 and later read
     * screenWidthDp; older versions divide the pixel width by density, so 1080 px at density 2.625
     * gives 411 dp after the int cast truncates.
     */
    private AdSize getAdSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int adWidth = getResources().getConfiguration().screenWidthDp;
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        } else {
            Display display = this.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = outMetrics.density;
            float adWidthPixels = outMetrics.widthPixels;
            int adWidth = (int) (adWidthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        }
    }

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
            // Loading is asynchronous. The callback stores the ad or null, so
            // ShowAdMobInterstitialAd only ever sees an ad whose load has completed.
            InterstitialAd.load(this, EUGeneralHelper.ad_mob_interstitial_ad_id, interstitial_adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            ad_mob_interstitial = interstitialAd;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            ad_mob_interstitial = null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the ad only when one is loaded and ProcessLifecycleOwner reports the app at least
     * STARTED. Otherwise it goes straight to the preview, so a finished job always leads
     * somewhere.
     */
    private void ShowAdMobInterstitialAd() {
        if (ad_mob_interstitial != null) {
            LifecycleOwner lifecycleOwner = ProcessLifecycleOwner.get();
            Lifecycle lifecycle = lifecycleOwner.getLifecycle();
            Lifecycle.State currentState = lifecycle.getCurrentState();
            boolean isStarted = currentState.isAtLeast(Lifecycle.State.STARTED);
            if (isStarted) {
                DisplayInterstitialAd();
            } else {
                VideoPreviewScreen();
            }
        } else {
            VideoPreviewScreen();
        }
    }

    private void DisplayInterstitialAd() {
        if (ad_mob_interstitial != null) {
            // The preview opens from onAdDismissedFullScreenContent, so navigation waits until the
            // user closes the ad. onAdShowedFullScreenContent drops the reference so the same ad
            // is not shown twice.
            ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // An ad that cannot be shown does not hold the user here.
                    VideoPreviewScreen();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    ad_mob_interstitial = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    VideoPreviewScreen();
                }
            });
        }
        ad_mob_interstitial.show(FastForwardVideoActivity.this);
        // Clears EUGeneralHelper.is_show_open_ad right after the interstitial is shown.
        EUGeneralHelper.is_show_open_ad = false;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity. BackScreen then stops any playback and
        // applies the exit transition; its own finish call repeats the one already made.
        super.onBackPressed();
        BackScreen();
    }

    private void BackScreen() {
        if (my_video_view != null && my_video_view.isPlaying()) {
            my_video_view.stopPlayback();
        }
        finish();
        AppConstants.overridePendingTransitionExit(FastForwardVideoActivity.this);
    }

}
