/*
 * Lets the user preview a video, pick an MP3 through AudioListActivity and save a copy of the
 * video whose sound is replaced by that song, then opens the preview screen on the new file. The
 * source path comes in the intent under KEY_VIDEO_PATH. AudioListActivity hands its choice back
 * through AppConstants.selected_audio_path and selected_audio_duration, read in onActivityResult.
 * Saving runs ModifyAudioProcess into the folder SaveVideoFolder created during setup, and
 * MyRxFFmpegSubscriber then goes to VideoPreviewScreen.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * onCreate builds the screen in SetView, and onResume then resets the player controls, so they
 * start at zero on the first show too.
 */
public class ModifyAudioActivity extends AppCompatActivity {

    /**
     * Set to the current instance in SetView; VideoPreviewActivity finishes it through this field.
     */
    public static Activity modify_audio_activity;

    /**
     * Request code for AudioListActivity, matched in onActivityResult.
     */
    static final int REQUEST_SELECT_MUSIC = 101;

    RelativeLayout rel_select_music, rel_save_video;
    ImageView img_play_pause_video;
    TextView txt_start_time, txt_end_time, txt_video_name, txt_video_size, txt_music_name;
    SeekBar seekbar_video;
    VideoView my_video_view;
    /**
     * Tracks which icon the play button shows. It is flipped by the button and cleared on
     * completion and in onResume.
     */
    boolean isPlay = false;
    /**
     * Length of the loaded video in milliseconds, read in onPrepared.
     */
    int duration;
    /**
     * Created with the activity on the main thread, so seek_video_runnable runs there and may
     * touch the views.
     */
    Handler video_seek_handler = new Handler();
    /**
     * dest_video_file stays null until a save starts, which the cancel button checks.
     */
    File source_video_file, dest_video_file, output_video_dir;
    Dialog dialog_progress;
    String video_path = "";
    /**
     * The MP3 picked on this screen; empty until AudioListActivity returns RESULT_OK.
     */
    String music_path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.overridePendingTransitionEnter(this);
        SetView();
    }

    private void SetView() {

        setContentView(R.layout.activity_modify_audio);
        modify_audio_activity = ModifyAudioActivity.this;

        setUpActionBar();
        // The output folder exists before any save, so FFmpeg can write straight into it.
        SaveVideoFolder();

        // The intent must carry KEY_VIDEO_PATH; a missing extra gives null and new File(null)
        // throws.
        video_path = getIntent().getStringExtra(AppConstants.KEY_VIDEO_PATH);
        source_video_file = new File(video_path);

        img_play_pause_video = findViewById(R.id.modify_audio_img_play_pause);
        my_video_view = findViewById(R.id.modify_audio_video_view);
        seekbar_video = findViewById(R.id.modify_audio_video_seekbar);
        txt_start_time = findViewById(R.id.modify_audio_txt_start_time);
        txt_end_time = findViewById(R.id.modify_audio_txt_end_time);
        txt_video_name = findViewById(R.id.modify_audio_txt_video_name);
        txt_video_size = findViewById(R.id.modify_audio_txt_video_size);
        txt_music_name = findViewById(R.id.modify_audio_txt_music_name);
        rel_select_music = findViewById(R.id.modify_audio_rel_select_music);
        rel_save_video = findViewById(R.id.modify_audio_rel_save);

        txt_video_name.setText(source_video_file.getName().trim());
        // For example, 1,572,864 bytes shows as "1.5 MB".
        txt_video_size.setText(AppConstants.getStringSizeLengthFile(source_video_file.length()));

        // Seeks only when the user lets go of the thumb.
        seekbar_video.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Progress is in milliseconds because onPrepared sets the bar's max to the video's
                // duration, so it maps straight to a seek position.
                my_video_view.seekTo(progress);
                txt_start_time.setText(AppConstants.formatTimeUnit(progress));
            }
        });

        my_video_view.setVideoPath(video_path);
        // The 100 ms position is set again in onPrepared once the video is ready.
        my_video_view.seekTo(100);

        my_video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                EUGeneralClass.ShowErrorToast(ModifyAudioActivity.this, "Can't play video!");
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not go on to call the completion listener.
                return true;
            }
        });

        my_video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                my_video_view.seekTo(100);
                // For example, a 65,000 ms video gives a bar of 0 to 65000 and an end label of
                // "01:05".
                duration = my_video_view.getDuration();
                seekbar_video.setMax(duration);
                txt_start_time.setText("00:00");
                txt_end_time.setText(AppConstants.formatTimeUnit(duration));
            }
        });

        my_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
                // After the last frame the player, bar and label go back to the start and polling
                // stops, so the next tap plays from zero.
                my_video_view.seekTo(0);
                seekbar_video.setProgress(0);
                txt_start_time.setText("00:00");
                video_seek_handler.removeCallbacks(seek_video_runnable);
                isPlay = false;
            }
        });

        img_play_pause_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlay) {
                    my_video_view.pause();
                    video_seek_handler.removeCallbacks(seek_video_runnable);
                    img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
                } else {
                    // Resumes from the seek bar position, so a seek made while paused is honored.
                    my_video_view.seekTo(seekbar_video.getProgress());
                    my_video_view.start();
                    // The first poll comes after 500 ms; the runnable then keeps rescheduling
                    // itself while playback runs.
                    video_seek_handler.postDelayed(seek_video_runnable, 500);
                    img_play_pause_video.setImageResource(R.drawable.ic_vector_pause_video);
                }
                // The flip comes after either branch, so isPlay always matches the icon just set.
                isPlay = !isPlay;
            }
        });

        rel_select_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectMusicScreen();
            }
        });

        rel_save_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs a chosen song; music_path stays empty until the list returns
                // RESULT_OK.
                if (music_path.length() > 0) {
                    ModifyAudioProcess();
                } else {
                    EUGeneralClass.ShowErrorToast(ModifyAudioActivity.this, "Please select music first!");
                }
            }
        });
    }

    /**
     * Pauses the preview and opens the MP3 list; the choice comes back in onActivityResult.
     */
    private void SelectMusicScreen() {
        if (my_video_view.isPlaying()) {
            my_video_view.pause();
            video_seek_handler.removeCallbacks(seek_video_runnable);
        }
        Intent intent_music = new Intent(this, AudioListActivity.class);
        startActivityForResult(intent_music, REQUEST_SELECT_MUSIC);
    }

    /**
     * AudioListActivity's result Intent carries no extras: the pick travels through the static
     * AppConstants fields it sets just before finishing with RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_MUSIC && resultCode == RESULT_OK) {
            // Any result other than RESULT_OK leaves the previous choice and label as they were.
            music_path = AppConstants.selected_audio_path;
            String music_name = new File(music_path).getName().trim();
            // For example, song.mp3 lasting 200,000 ms shows as "song.mp3 (03:20)".
            txt_music_name.setText(music_name + " (" + AppConstants.formatTimeUnit(AppConstants.selected_audio_duration) + ")");
        }
    }

    /**
     * Starts the FFmpeg job that writes the video with the picked song as its only sound; results
     * arrive through MyRxFFmpegSubscriber.
     */
    private void ModifyAudioProcess() {

        String inputFilePath = source_video_file.getAbsolutePath().trim();

        // The stamp changes once a second, so two saves within the same second get the same name.
        // The -y in the command then lets FFmpeg overwrite the first file.
        String timeStamp = new SimpleDateFormat(AppConstants.TIME_FORMAT, Locale.US).format(new Date());
        String fileName = AppConstants.MODIFY_AUDIO_VIDEO_NAME + timeStamp + ".mp4";

        // The name joins the output folder and the generated file name, giving
        // Movies/ScreenRecord/EditedVideos/ModifyAudio_<stamp>.mp4.
        dest_video_file = new File(output_video_dir + File.separator + fileName);
        String outPutFilePath = dest_video_file.getAbsolutePath().trim();

        // The first element is the program's name. Video from input 0 copied unchanged, audio from
        // the MP3 (input 1) encoded as AAC. apad follows a shorter song with silence, and -shortest
        // then ends the output with the video, so the saved video keeps its whole length.
        String[] commands = new String[]{"ffmpeg", "-y", "-i", inputFilePath, "-i", music_path, "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-c:a", "aac", "-af", "apad", "-shortest", outPutFilePath};

        // The dialog goes up before the job starts, so its cancel button is there for the whole
        // run.
        ShowProgressDialog();

        MyRxFFmpegSubscriber myRxFFmpegSubscriber = new MyRxFFmpegSubscriber();
        // Subscribing starts the command; completion, cancel and failure each come back through
        // one of the subscriber's callbacks.
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands).subscribe(myRxFFmpegSubscriber);
    }

    protected void ShowProgressDialog() {
        // With setCancelable(false) back and outside taps do nothing, so the dialog only closes
        // through its cancel button or a subscriber callback.
        dialog_progress = new Dialog(this, R.style.TransparentBackground);
        dialog_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_progress.setContentView(R.layout.dialog_video_progress);
        dialog_progress.setCancelable(false);

        TextView txt_header = dialog_progress.findViewById(R.id.dialog_progress_txt_header);
        TextView txt_message = dialog_progress.findViewById(R.id.dialog_progress_txt_message);
        Button btn_cancel = dialog_progress.findViewById(R.id.dialog_progress_btn_cancel);

        txt_header.setText(getResources().getString(R.string.lbl_video_creation_header));
        txt_message.setText(getResources().getString(R.string.lbl_video_creation_message));
        btn_cancel.setText(getResources().getString(R.string.lbl_cancel));

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the running command and removes any partly written output before closing.
                RxFFmpegInvoke.getInstance().exit();
                if (dest_video_file != null) {
                    if (dest_video_file.exists()) {
                        AppConstants.deleteCancelFile(ModifyAudioActivity.this, dest_video_file.toString());
                    }
                }
                dialog_progress.dismiss();
            }
        });

        dialog_progress.show();
    }

    protected void HideProgressDialog() {
        // The dialog only exists once a save has started; the check keeps a callback from failing
        // before then.
        if (dialog_progress != null) {
            dialog_progress.dismiss();
        }
    }

    /**
     * An inner, non-static class, so its callbacks can reach the activity's views, dialog and
     * dest_video_file.
     */
    public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {

        @Override
        public void onFinish() {

            Log.e("TAG", "finish");

            HideProgressDialog();

            if (my_video_view != null) {
                if (my_video_view.isPlaying()) {
                    my_video_view.stopPlayback();
                }
            }

            VideoPreviewScreen();
        }

        @Override
        public void onProgress(int progress, long progressTime) {
            // Progress is only logged; the dialog shows a fixed message without a percentage.
            Log.e("TAG", "" + progress);
        }

        @Override
        public void onCancel() {
            // Reached after exit(); the cancel handler has already dismissed the dialog and
            // removed the output.
            HideProgressDialog();
        }

        @Override
        public void onError(String message) {
            HideProgressDialog();
            // The dialog closes and a toast shows; the screen stays open so the user can try
            // again.
            EUGeneralClass.ShowErrorToast(ModifyAudioActivity.this, "Video Creation failed. Please check log for the details!");
        }
    }

    private void VideoPreviewScreen() {
        Intent i_video_preview = new Intent(this, VideoPreviewActivity.class);
        // The preview gets the new file's path, and finish removes this screen so back from the
        // preview doesn't return to it.
        i_video_preview.putExtra(AppConstants.KEY_VIDEO_PATH, dest_video_file.toString());
        startActivity(i_video_preview);
        finish();
    }

    /**
     * Movies/APP_FOLDER_NAME/EDITED_VIDEO_FOLDER_NAME, created if missing.
     */
    private void SaveVideoFolder() {
        // Uses the shared Movies folder, giving Movies/ScreenRecord/EditedVideos.
        String output_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + AppConstants.APP_FOLDER_NAME + File.separator + AppConstants.EDITED_VIDEO_FOLDER_NAME;
        output_video_dir = new File(output_path);
        if (!output_video_dir.exists()) {
            output_video_dir.mkdirs();
        }
    }

    private void setUpActionBar() {

        Toolbar actionbar = findViewById(R.id.toolbar_actionbar);
        TextView txt_title = findViewById(R.id.toolbar_title);
        txt_title.setText(getResources().getString(R.string.lbl_header_modify_audio));
        setSupportActionBar(actionbar);
        ActionBar action_bar = getSupportActionBar();
        action_bar.setDisplayShowTitleEnabled(false);
        action_bar.setDisplayHomeAsUpEnabled(true);
        // The back arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tool_back_white);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar arrow takes the same route as the system back key.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Polls playback every 500 ms and copies the position into the seek bar and the start label.
     */
    Runnable seek_video_runnable = new Runnable() {

        @Override
        public void run() {
            if (my_video_view.isPlaying()) {
                int start_time = my_video_view.getCurrentPosition();
                seekbar_video.setProgress(start_time);
                txt_start_time.setText(AppConstants.formatTimeUnit(start_time));

                // Polling stops here only when the position equals the duration exactly; otherwise
                // it is rescheduled for another 500 ms.
                if (start_time == duration) {
                    seekbar_video.setProgress(0);
                    txt_start_time.setText("00:00");
                    video_seek_handler.removeCallbacks(seek_video_runnable);
                } else {
                    video_seek_handler.postDelayed(seek_video_runnable, 500);
                }

            } else {
                // Once playback has stopped between polls, the bar and label are moved to the end
                // and polling ends.
                seekbar_video.setProgress(duration);
                txt_start_time.setText(AppConstants.formatTimeUnit(duration));
                video_seek_handler.removeCallbacks(seek_video_runnable);
            }
        }
    };

    /**
     * Resets the player controls to a stopped state at zero on every return to the screen (also
     * after the music list).
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and again on return from the music list; the preview is not
        // restarted, only the controls are reset.
        isPlay = false;
        img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
        img_play_pause_video.bringToFront();
        my_video_view.seekTo(0);
        seekbar_video.setProgress(0);
        txt_start_time.setText("00:00");
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the screen; BackScreen then stops any playback and
        // sets the fade transition.
        super.onBackPressed();
        BackScreen();
    }

    private void BackScreen() {
        if (my_video_view != null) {
            if (my_video_view.isPlaying()) {
                my_video_view.stopPlayback();
            }
        }
        finish();
        // Set right after finish so that closing this screen uses the fade animations.
        AppConstants.overridePendingTransitionExit(this);
    }
}
