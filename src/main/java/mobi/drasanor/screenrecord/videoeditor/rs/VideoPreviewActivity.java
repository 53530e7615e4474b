/*
 * Shows one recorded video file, named by a path in the launching intent, with play/pause, a seek
 * bar, elapsed and total time labels, share and delete actions, and an optional banner ad. SetView
 * runs once from onCreate and wires the views and player listeners. onResume rewinds playback to
 * the start each time the screen returns, then runs the ad checks. While the video plays,
 * seek_video_runnable reposts itself on video_seek_handler every 500 ms to move the seek bar.
 * isPlay, duration and that runnable are shared by the play/pause click handler, the player
 * listeners and the share and completion paths.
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
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class VideoPreviewActivity extends AppCompatActivity {

    RelativeLayout rel_ad_layout;
    AdRequest banner_adRequest;

    RelativeLayout rel_video_view, rel_play_pause_video;
    ImageView img_play_pause_video;
    VideoView my_video_view;
    SeekBar seekbar_video;
    TextView txt_start_time, txt_end_time, txt_video_name, txt_video_size;
    RelativeLayout rel_share, rel_delete;

    Uri videoURI;
    File video_file;
    /**
     * Set to true by the play/pause handler when playback starts. It is cleared by that handler,
     * on completion and in onResume, so the next tap knows whether to pause or start.
     */
    boolean isPlay = false;
    /**
     * Total length in milliseconds, read in onPrepared. It stays 0 until the player is prepared,
     * and it is the seek bar's maximum, so progress values are also milliseconds.
     */
    int duration;
    Animation push_animation;

    /**
     * Created with no Looper argument, so it binds to the thread that builds the activity (the
     * main thread), and seek_video_runnable can touch views directly.
     */
    Handler video_seek_handler = new Handler();
    String video_path = "";

    /**
     * Set to this instance in SetView so other screens can reach it. It holds the most recently
     * created preview screen.
     */
    public static Activity video_preview_activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.overridePendingTransitionEnter(this);
        SetView();
    }

    private void SetView() {
        setContentView(R.layout.activity_video_preview);

        video_preview_activity = VideoPreviewActivity.this;

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        push_animation = AnimationUtils.loadAnimation(VideoPreviewActivity.this, R.anim.view_push);

        setUpActionBar();

        videoURI = getIntent().getData();
        // This path, not the intent's data Uri, drives the name label, size label, player, media
        // scan, share and delete.
        video_path = getIntent().getStringExtra(AppConstants.KEY_VIDEO_PATH);
        video_file = new File(video_path);

        rel_video_view = findViewById(R.id.video_preview_rel_video);
        rel_play_pause_video = findViewById(R.id.video_preview_rel_play_pause);
        img_play_pause_video = findViewById(R.id.video_preview_img_play_pause);
        my_video_view = findViewById(R.id.video_preview_video_view);
        seekbar_video = findViewById(R.id.video_preview_video_seekbar);
        txt_start_time = findViewById(R.id.video_preview_txt_start_time);
        txt_end_time = findViewById(R.id.video_preview_txt_end_time);
        txt_video_name = findViewById(R.id.video_preview_txt_video_name);
        txt_video_size = findViewById(R.id.video_preview_txt_video_size);

        txt_video_name.setText(video_file.getName().trim());
        rel_share = findViewById(R.id.video_preview_rel_share);
        rel_delete = findViewById(R.id.video_preview_rel_delete);

        if (video_path != null) {

            // File.length returns 0 for a missing file, so the label then shows whatever the
            // helper formats for zero bytes.
            String file_size = AppConstants.getStringSizeLengthFile(video_file.length());
            txt_video_size.setText(file_size);

            // Only onStopTrackingTouch acts, so a drag causes a single seek when the finger lifts
            // rather than one per progress step.
            seekbar_video.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Progress is in milliseconds because onPrepared set the maximum to duration.
                    // For example, releasing at 30000 of 60000 seeks to the 30-second mark and
                    // labels it through formatTimeUnit.
                    int current_poss = seekBar.getProgress();
                    my_video_view.seekTo(current_poss);
                    txt_start_time.setText(AppConstants.formatTimeUnit(current_poss));
                }
            });

            my_video_view.setVideoPath(video_path);
            // VideoView keeps a seek requested before preparation and applies it once prepared.
            // onPrepared repeats the 100 ms seek after preparation as well.
            my_video_view.seekTo(100);

            // Asks the system media scanner to index the file, so it gets a MediaStore entry.
            // DeleteVideoFile later removes that entry by path.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(video_file)));

            my_video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Returning true marks the error as handled, so VideoView shows no dialog of
                    // its own and does not call the completion listener for this error.
                    EUGeneralClass.ShowErrorToast(VideoPreviewActivity.this, "Can't play video!");
                    return true;
                }
            });

            my_video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    my_video_view.seekTo(100);
                    // For example, a 65-second clip gives duration 65000, a seek bar maximum of
                    // 65000 and an end label of formatTimeUnit(65000).
                    duration = my_video_view.getDuration();
                    seekbar_video.setMax(duration);
                    txt_start_time.setText("00:00");
                    txt_end_time.setText(AppConstants.formatTimeUnit(duration));
                }
            });

            my_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Resets to the start and stops polling. isPlay is cleared so the next tap on
                    // play/pause starts playback instead of pausing.
                    img_play_pause_video.setImageResource(R.drawable.ic_video_preview_play);
                    my_video_view.seekTo(0);
                    seekbar_video.setProgress(0);
                    txt_start_time.setText("00:00");
                    video_seek_handler.removeCallbacks(seek_video_runnable);
                    isPlay = false;
                }
            });

            rel_play_pause_video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(push_animation);
                    // When playing, it pauses and stops the progress polling. Otherwise it seeks
                    // to the seek bar's position first, so a drag made while paused takes effect,
                    // then starts and schedules the first progress tick 500 ms later.
                    if (isPlay) {
                        my_video_view.pause();
                        video_seek_handler.removeCallbacks(seek_video_runnable);
                        img_play_pause_video.setImageResource(R.drawable.ic_video_preview_play);
                    } else {
                        my_video_view.seekTo(seekbar_video.getProgress());
                        my_video_view.start();
                        video_seek_handler.postDelayed(seek_video_runnable, 500);
                        my_video_view.setVisibility(View.VISIBLE);
                        img_play_pause_video.setImageResource(R.drawable.ic_video_preview_pause);
                    }
                    // The flag is flipped after either branch, so it always reflects the action
                    // just taken.
                    isPlay = !isPlay;
                }
            });
        }
        rel_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareProcess();
            }
        });

        rel_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConformDeleteDialog();
            }
        });
    }

    /**
     * Pauses playback, then deletes the file and its MediaStore row whose DATA column equals the
     * path, so media listings drop it. If the file is already gone, neither the file nor the
     * MediaStore row is touched.
     */
    public void DeleteVideoFile(String file_path) {

        // stop currently playing video
        if (my_video_view != null)
            my_video_view.pause();

        File file = new File(file_path);
        if (file.exists()) {
            file.delete();

            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String where = MediaStore.Video.Media.DATA + " =?";
            getContentResolver().delete(uri, where, new String[]{file_path});
        }
    }

    /**
     * Builds a yes/no dialog from a custom layout and sets its header, message and button labels
     * in code before showing it.
     */
    private void ConformDeleteDialog() {
        // Custom Android Dialog
        final Dialog conform_dialog = new Dialog(VideoPreviewActivity.this, R.style.TransparentBackground);
        conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        conform_dialog.setContentView(R.layout.dialog_rate);

        Button yes_button = conform_dialog.findViewById(R.id.dialog_conform_btn_yes);
        Button no_button = conform_dialog.findViewById(R.id.dialog_conform_btn_no);
        TextView header_view = conform_dialog.findViewById(R.id.dialog_conform_txt_header);
        TextView message_view = conform_dialog.findViewById(R.id.dialog_conform_txt_message);

        header_view.setText("Delete");
        message_view.setText("Are you sure you want to delete this video?");

        yes_button.setText("Delete");
        no_button.setText("Cancel");

        yes_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    // Deletion comes before onBackPressed, because the back path stops playback
                    // and finishes this screen.
                    DeleteVideoFile(video_path);

                    onBackPressed();

                    // A flag held in EUGeneralHelper is set after deletion and leaving the screen.
                    EUGeneralHelper.is_show_open_ad = true;

                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }

                // Placed outside the try, so the dialog is dismissed even when the catch branch
                // runs.
                conform_dialog.dismiss();

            }
        });

        no_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                conform_dialog.dismiss();
            }
        });

        conform_dialog.show();
    }

    private void ShareProcess() {

        // stop currently playing video
        if (my_video_view != null) {
            if (my_video_view.isPlaying()) {
                my_video_view.pause();
                video_seek_handler.removeCallbacks(seek_video_runnable);
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Video Maker");
        intent.setType("video/*");

        // A content URI of the app's FileProvider, which the receiving app is granted to read.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(video_path)));
        intent.putExtra(Intent.EXTRA_TEXT, "");

        startActivity(Intent.createChooser(intent, "Where to Share?"));
    }

    /**
     * Each tick copies the player position into the seek bar and start label. For example, at
     * 12300 ms the seek bar progress becomes 12300. A tick that finds the player not playing snaps
     * the seek bar to duration, shows duration as the elapsed time and does not repost.
     */
    Runnable seek_video_runnable = new Runnable() {

        @Override
        public void run() {

            if (my_video_view.isPlaying()) {

                int current_poss = my_video_view.getCurrentPosition();
                seekbar_video.setProgress(current_poss);
                txt_start_time.setText(AppConstants.formatTimeUnit(current_poss));

                // This exact-equality check stops polling only when the reported position equals
                // duration to the millisecond. It then resets the display to the start.
                if (current_poss == duration) {
                    seekbar_video.setProgress(0);
                    txt_start_time.setText("00:00");
                    video_seek_handler.removeCallbacks(seek_video_runnable);
                    return;
                }

                // Reposting keeps the polling going at about two updates a second for as long as
                // playback continues.
                video_seek_handler.postDelayed(seek_video_runnable,500);

            } else {
                seekbar_video.setProgress(duration);
                txt_start_time.setText(AppConstants.formatTimeUnit(duration));
                video_seek_handler.removeCallbacks(seek_video_runnable);
            }
        }
    };

    /**
     * Uses the layout's own title TextView, so the toolbar's default title is hidden. The up arrow
     * is handled as android.R.id.home in onOptionsItemSelected.
     */
    private void setUpActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);

        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.lbl_header_video_preview));

        setSupportActionBar(toolbar);

        // Get Support ActionBar
        ActionBar ab = getSupportActionBar();

        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the back key, so playback is stopped and the exit
            // transition is applied.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate and again whenever the screen returns, for example from the share
     * chooser. Each time it resets the player, seek bar and label to the start, with the play icon
     * showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isPlay = false;
        img_play_pause_video.setImageResource(R.drawable.ic_video_preview_play);
        // Keeps the play/pause icon drawn above the VideoView that shares its parent layout.
        img_play_pause_video.bringToFront();
        my_video_view.seekTo(0);
        seekbar_video.setProgress(0);
        txt_start_time.setText("00:00");

        AdMobConsent();
    }

    /**
     * Shows a banner only when REMOVE_ADS is false, the device is online and, for EEA users,
     * ADS_CONSENT_SET is true. EEA users without stored consent go to the consent process instead.
     * Every other case hides the ad container.
     */
    private void AdMobConsent() {

        if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {

            if (EUGeneralClass.isOnline(VideoPreviewActivity.this)) {

                if (FastSave.getInstance().getBoolean("EEA_USER", false)) {

                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)) {

                        AdsProcess();

                    } else {

                        EUGeneralClass.DoConsentProcess(VideoPreviewActivity.this, VideoPreviewActivity.this);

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

    private void AdsProcess() {

        // Even when the consent checks pass, a banner loads only when the
        // GOOGLE_PLAY_STORE_USER_ONLY flag is set. Otherwise the container is hidden.
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {

            LoadAdMobBannerAd();

        } else {

            HideViews();

        }

    }

    private void HideViews() {

        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);

    }

    private void LoadAdMobBannerAd() {

        Bundle extras = new Bundle();
        // In AdMob, the npa extra with value 1, passed through AdMobAdapter, requests
        // non-personalized ads. It is attached only when SHOW_NON_PERSONALIZE_ADS is stored as
        // true.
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

        // The AdView is built in code, sized by getAdSize, given the banner unit id from
        // EUGeneralHelper and added to the container after it is made visible.
        AdView ad_view = new AdView(VideoPreviewActivity.this);
        ad_view.setAdSize(getAdSize());
        ad_view.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        ad_view.loadAd(banner_adRequest);

        // The banner of an earlier resume is replaced, not stacked.
        rel_ad_layout.removeAllViews();
        rel_ad_layout.addView(ad_view);
    }

    /**
     * Both branches compute the screen width in dp and ask for an anchored adaptive banner, whose
     * height the ads SDK chooses for that width and orientation.
     */
    private AdSize getAdSize() {

        AdSize adSize;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // From API 30 on, the width in dp comes straight from the current configuration.
            int adWidth = getResources().getConfiguration().screenWidthDp;

            // Adaptive banner sized to the current screen width
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize (VideoPreviewActivity.this,adWidth);

            return adSize;

        } else {

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            // Converts pixels to dp by dividing by density. For example, 1080 px at density 2.75
            // gives 392 dp after truncation.
            int adWidth = (int) (widthPixels / density);

            // Adaptive banner sized to the current screen width
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(VideoPreviewActivity.this,adWidth);

            return adSize;

        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, and BackScreen then stops playback and plays the
        // exit transition.
        super.onBackPressed();
        BackScreen();
    }

    /**
     * stopPlayback is called only when the video is playing, and then the screen finishes with the
     * helper's exit transition.
     */
    private void BackScreen() {

        // stop currently playing video
        if (my_video_view != null) {
            if (my_video_view.isPlaying())
                my_video_view.stopPlayback();
        }

        finish();
        AppConstants.overridePendingTransitionExit(VideoPreviewActivity.this);
    }

    /**
     * Finishes every editing-flow screen still referenced through its static field, then this one.
     * The null checks skip screens that were never created.
     */
    private void FinishWorkScreens() {
        //Finish Recorded Videos Screen
        if (RecordedVideosActivity.recorded_videos_activity != null)
            RecordedVideosActivity.recorded_videos_activity.finish();

        //Finish Captured Photos Screen
        if (CapturedPhotosActivity.captured_photos_activity != null)
            CapturedPhotosActivity.captured_photos_activity.finish();

        //Finish Editor Tools Screen
        if (EditorToolsActivity.editor_tools_activity != null)
            EditorToolsActivity.editor_tools_activity.finish();

        //Finish Show Photo Screen
        if (ShowPhotoActivity.show_photo_activity != null)
            ShowPhotoActivity.show_photo_activity.finish();

        //Finish Recording Video Screen
        if (RecordingVoiceVideoActivity.activity_record_video != null)
            RecordingVoiceVideoActivity.activity_record_video.finish();

        //Finish Mute Video Screen
        if (MuteVideoActivity.mute_video_activity != null)
            MuteVideoActivity.mute_video_activity.finish();

        //Finish Modify Volume Screen
        if (ModifyAudioActivity.modify_audio_activity != null)
            ModifyAudioActivity.modify_audio_activity.finish();

        //Finish Add Audio Screen
        if (AudioListActivity.audio_list_activity != null)
            AudioListActivity.audio_list_activity.finish();

        //Finish Crop Video Screen
        if (VideoCropActivity.video_crop_activity != null)
            VideoCropActivity.video_crop_activity.finish();

        //Finish Fast Forward Video Screen
        if (FastForwardVideoActivity.fast_forward_video_activity != null)
            FastForwardVideoActivity.fast_forward_video_activity.finish();

        //Finish Slow motion Video Screen
        if (SlowMotionVideoActivity.slow_motion_video_activity != null)
            SlowMotionVideoActivity.slow_motion_video_activity.finish();

        // Called after the loop over other screens, so this screen closes only once the others
        // have been asked to finish.
        finish();
    }

    /**
     * Finishes the same set of screens as FinishWorkScreens, in the same order, and then this one.
     */
    private void FinishAllScreens() {
        //Finish Recorded Videos Screen
        if (RecordedVideosActivity.recorded_videos_activity != null)
            RecordedVideosActivity.recorded_videos_activity.finish();

        //Finish Captured Photos Screen
        if (CapturedPhotosActivity.captured_photos_activity != null)
            CapturedPhotosActivity.captured_photos_activity.finish();

        //Finish Editor Tools Screen
        if (EditorToolsActivity.editor_tools_activity != null)
            EditorToolsActivity.editor_tools_activity.finish();

        //Finish Show Photo Screen
        if (ShowPhotoActivity.show_photo_activity != null)
            ShowPhotoActivity.show_photo_activity.finish();

        //Finish Recording Video Screen
        if (RecordingVoiceVideoActivity.activity_record_video != null)
            RecordingVoiceVideoActivity.activity_record_video.finish();

        //Finish Mute Video Screen
        if (MuteVideoActivity.mute_video_activity != null)
            MuteVideoActivity.mute_video_activity.finish();

        //Finish Modify Volume Screen
        if (ModifyAudioActivity.modify_audio_activity != null)
            ModifyAudioActivity.modify_audio_activity.finish();

        //Finish Add Audio Screen
        if (AudioListActivity.audio_list_activity != null)
            AudioListActivity.audio_list_activity.finish();

        //Finish Crop Video Screen
        if (VideoCropActivity.video_crop_activity != null)
            VideoCropActivity.video_crop_activity.finish();

        //Finish Fast Forward Video Screen
        if (FastForwardVideoActivity.fast_forward_video_activity != null)
            FastForwardVideoActivity.fast_forward_video_activity.finish();

        //Finish Slow motion Video Screen
        if (SlowMotionVideoActivity.slow_motion_video_activity != null)
            SlowMotionVideoActivity.slow_motion_video_activity.finish();

        // Called last, after finish has been requested on each of the other screens.
        finish();
    }
}
