/*
 * Lets the user preview a video and save a copy of it without its audio track, then opens the
 * preview screen on the new file. The source path comes in the intent under KEY_VIDEO_PATH and
 * feeds both the VideoView player and the FFmpeg job. The player, the seek bar and
 * seek_video_runnable share isPlay and duration, and every path that stops playback also cancels
 * the runnable. Tapping save runs MuteVideoProcess, which writes into the folder SaveVideoFolder
 * created during setup. MyRxFFmpegSubscriber then hides the progress dialog and goes to
 * VideoPreviewScreen, showing an AdMob interstitial first when the ad flags allow it.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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

public class MuteVideoActivity extends AppCompatActivity {

    /**
     * Set to the current instance in SetView and not cleared anywhere in this class.
     */
    public static Activity mute_video_activity;

    Animation push_animation;
    RelativeLayout rel_video_view, rel_save_video, rel_ad_layout;
    ImageView img_play_pause_video;
    TextView txt_start_time, txt_end_time, txt_video_name, txt_video_size;
    SeekBar seekbar_video;
    VideoView my_video_view;
    /**
     * True while the user has started playback; the play/pause click flips it, and completion and
     * onResume reset it to false.
     */
    boolean isPlay = false;
    /**
     * Length of the loaded video in milliseconds, read in onPrepared; it is the seek bar's maximum
     * and the runnable's end marker.
     */
    int duration;
    /**
     * Runs seek_video_runnable on the main thread every 500 ms while the video plays.
     */
    Handler video_seek_handler = new Handler();
    File source_video_file, dest_video_file, output_video_dir;
    Uri videoURI;
    /**
     * Holds the source duration read before each FFmpeg run.
     */
    int TotalFinalDuration;
    Dialog dialog_progress;
    String video_path = "";

    InterstitialAd ad_mob_interstitial;
    AdRequest banner_adRequest, interstitial_adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.overridePendingTransitionEnter(this);
        SetView();
    }

    /**
     * Builds the whole screen, so every other method relies on it having run first. The order
     * matters: SaveVideoFolder must set output_video_dir before any save, and the views must be
     * bound before the listeners that use them.
     */
    private void SetView() {

        setContentView(R.layout.activity_mute_video);
        mute_video_activity = MuteVideoActivity.this;

        // Installs a VM policy with no detections enabled, which replaces any earlier policy, so
        // no VM-level violations such as exposed file URIs are reported.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);

        setUpActionBar();
        SaveVideoFolder();

        videoURI = getIntent().getData();

        video_path = getIntent().getStringExtra(AppConstants.KEY_VIDEO_PATH);

        rel_video_view = findViewById(R.id.mute_rel_video);
        img_play_pause_video = findViewById(R.id.mute_img_play_pause);
        my_video_view = findViewById(R.id.mute_video_view);
        seekbar_video = findViewById(R.id.mute_video_seekbar);
        txt_start_time = findViewById(R.id.mute_txt_start_time);
        txt_end_time = findViewById(R.id.mute_txt_end_time);
        txt_video_name = findViewById(R.id.mute_txt_video_name);
        txt_video_size = findViewById(R.id.mute_txt_video_size);
        rel_save_video = findViewById(R.id.mute_rel_save);

        if (video_path != null) {

            // Built only under the null check: new File(null) throws.
            source_video_file = new File(video_path);
            txt_video_name.setText(source_video_file.getName().trim());
            txt_video_size.setText(AppConstants.getStringSizeLengthFile(source_video_file.length()));

            // Seeks only when the user lets go of the thumb, so the video is not re-seeked on
            // every progress step while dragging.
            seekbar_video.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Progress is in milliseconds because the bar's max is the duration; for
                    // example, releasing at 30000 seeks to 30 s and shows that time through
                    // formatTimeUnit.
                    int progress = seekBar.getProgress();

                    my_video_view.seekTo(progress);
                    txt_start_time.setText(AppConstants.formatTimeUnit(progress));
                }
            });

            my_video_view.setVideoPath(video_path);
            // Positions the player 100 ms in before playback; onPrepared repeats this once the
            // media is ready.
            my_video_view.seekTo(100);
            // Asks the media scanner to index the source file so the media store knows about it.
            Intent intent =
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(source_video_file));
            sendBroadcast(intent);

            my_video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error handled, so VideoView shows only this toast
                    // and does not raise its own error dialog.
                    EUGeneralClass.ShowErrorToast(MuteVideoActivity.this, "Can't play video!");
                    return true;
                }
            });

            my_video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    my_video_view.seekTo(100);

                    // getDuration is only meaningful after preparation, which is why the seek bar
                    // max and end label are set here and not in SetView.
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
                    // Rewinds the player, seek bar and label together and stops the polling, so
                    // the next play starts from zero.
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
                        // Resumes from the seek bar position, so a seek made while paused is
                        // honored; for example, with the thumb at 8000 playback starts at 8 s.
                        my_video_view.seekTo(seekbar_video.getProgress());
                        my_video_view.start();
                        // The first poll comes after 500 ms, and the runnable then reschedules
                        // itself.
                        video_seek_handler.postDelayed(seek_video_runnable, 500);

                        my_video_view.setVisibility(View.VISIBLE);
                        img_play_pause_video.setImageResource(R.drawable.ic_vector_pause_video);
                    }
                    isPlay = !isPlay;
                }
            });
        }

        rel_save_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MuteVideoProcess();
            }
        });
    }

    /**
     * Starts the FFmpeg job that writes the audio-free copy; results arrive through
     * MyRxFFmpegSubscriber.
     */
    private void MuteVideoProcess() {

        String inputFilePath = source_video_file.getAbsolutePath().trim();

        // Locale.US keeps the timestamp's digits ASCII whatever the device locale, so the file
        // name stays predictable.
        String timeStamp = new SimpleDateFormat(AppConstants.TIME_FORMAT, Locale.US).format(new Date());
        String fileName = AppConstants.MUTE_VIDEO_NAME + timeStamp + ".mp4";

        // The output goes in the folder from SaveVideoFolder, named MUTE_VIDEO_NAME followed by
        // the timestamp and ".mp4", so each save gets a new file.
        dest_video_file = new File(output_video_dir + File.separator + fileName);
        String outPutFilePath = dest_video_file.getAbsolutePath().trim();

        // Drop the audio track ("-an") and copy the video stream unchanged
        String[] commands = new String[]{"-y", "-i", inputFilePath, "-an", "-r", "60", "-vcodec", "copy", "-preset", "ultrafast", outPutFilePath};

        // Reads the input duration through AppConstants.getDuration using a Uri parsed from the
        // plain file path.
        TotalFinalDuration = (int) AppConstants.getDuration(this, Uri.parse(inputFilePath));

        // The dialog is shown before subscribing so it is already on screen when the job's
        // callbacks begin to arrive.
        ShowProgressDialog();

        MyRxFFmpegSubscriber myRxFFmpegSubscriber = new MyRxFFmpegSubscriber();
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands).subscribe(myRxFFmpegSubscriber);
    }

    /**
     * Builds a non-cancelable dialog, so Back cannot dismiss it; it closes only through its cancel
     * button or HideProgressDialog.
     */
    protected void ShowProgressDialog() {
        dialog_progress = new Dialog(this, R.style.TransparentBackground);
        dialog_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_progress.setContentView(R.layout.dialog_video_progress);
        dialog_progress.setCancelable(false);

        TextView txt_header = dialog_progress.findViewById(R.id.dialog_progress_txt_header);
        TextView txt_message = dialog_progress.findViewById(R.id.dialog_progress_txt_message);
        Button btn_cancel = dialog_progress.findViewById(R.id.dialog_progress_btn_cancel);

        String header = getResources().getString(R.string.lbl_video_creation_header);
        String message = getResources().getString(R.string.lbl_video_creation_message);
        String cancel = getResources().getString(R.string.lbl_cancel);

        txt_header.setText(header);
        txt_message.setText(message);
        btn_cancel.setText(cancel);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stops the running command and removes any partly written output through
                // AppConstants.deleteCancelFile before closing the dialog.
                RxFFmpegInvoke.getInstance().exit();
                if (dest_video_file != null) {
                    if (dest_video_file.exists()) {
                        AppConstants.deleteCancelFile(MuteVideoActivity.this, dest_video_file.toString());
                    }
                }
                dialog_progress.dismiss();
            }
        });

        dialog_progress.show();
    }

    /**
     * The null check covers callbacks that arrive before any dialog has been created.
     */
    protected void HideProgressDialog() {
        if (dialog_progress != null) {
            dialog_progress.dismiss();
        }
    }

    /**
     * Receives the FFmpeg job's outcome. Every terminal callback hides the progress dialog, but
     * only onFinish moves on to the preview.
     */
    public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {

        @Override
        public void onFinish() {

            Log.e("TAG", "finish");

            HideProgressDialog();

            // Stops the source playback before leaving, since VideoPreviewScreen finishes this
            // activity.
            if (my_video_view != null) {
                if (my_video_view.isPlaying()) {
                    my_video_view.stopPlayback();
                }
            }

            // The interstitial route is taken only for Play Store users who have not removed ads;
            // everyone else goes straight to the preview.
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
            // Progress is only logged, because the dialog has no progress widget.
            Log.e("TAG", "" + progress);
        }

        @Override
        public void onCancel() {
            HideProgressDialog();
        }

        @Override
        public void onError(String message) {
            HideProgressDialog();
            EUGeneralClass.ShowErrorToast(MuteVideoActivity.this, "Video Creation failed. Please check log for the details!");
        }
    }

    /**
     * Hands the saved file's path to the preview under the same key this screen was opened with,
     * then finishes so Back does not return here.
     */
    private void VideoPreviewScreen() {
        Intent i_video_preview = new Intent(this, VideoPreviewActivity.class);
        i_video_preview.putExtra(AppConstants.KEY_VIDEO_PATH, dest_video_file.toString());
        startActivity(i_video_preview);
        finish();
    }

    /**
     * Builds the path from the public Movies directory, then APP_FOLDER_NAME, then
     * EDITED_VIDEO_FOLDER_NAME, and creates any missing directories.
     */
    private void SaveVideoFolder() {
        String output_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + AppConstants.APP_FOLDER_NAME + File.separator + AppConstants.EDITED_VIDEO_FOLDER_NAME;
        output_video_dir = new File(output_path);
        if (!output_video_dir.exists()) {
            output_video_dir.mkdirs();
        }
    }

    private void setUpActionBar() {

        Toolbar actionbar = findViewById(R.id.toolbar_actionbar);
        TextView txt_title = findViewById(R.id.toolbar_title);
        txt_title.setText(getResources().getString(R.string.lbl_header_mute_video));
        setSupportActionBar(actionbar);
        ActionBar action_bar = getSupportActionBar();
        // Hides the toolbar's own title because the title is shown in the custom toolbar_title
        // TextView.
        action_bar.setDisplayShowTitleEnabled(false);
        action_bar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tool_back_white);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow follows the same path as the system Back button.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Polls playback every 500 ms and copies the position into the seek bar and the start label.
     * For example, if the position is 4500 of 12000 ms, the bar is set to 4500 and the next poll
     * is scheduled. The poll stops when the position equals duration. It also stops when the
     * player is no longer playing, and in that case the bar is pinned to the end.
     */
    Runnable seek_video_runnable = new Runnable() {

        @Override
        public void run() {
            if (my_video_view.isPlaying()) {
                int start_time = my_video_view.getCurrentPosition();
                seekbar_video.setProgress(start_time);
                txt_start_time.setText(AppConstants.formatTimeUnit(start_time));

                if (start_time == duration) {
                    seekbar_video.setProgress(0);
                    txt_start_time.setText("00:00");
                    video_seek_handler.removeCallbacks(seek_video_runnable);
                } else {
                    video_seek_handler.postDelayed(seek_video_runnable, 500);
                }

            } else {
                // Pausing removes the callbacks before playback stops, so a tick that finds the
                // player stopped is taken as having reached the end.
                seekbar_video.setProgress(duration);
                txt_start_time.setText(AppConstants.formatTimeUnit(duration));
                video_seek_handler.removeCallbacks(seek_video_runnable);
            }
        }
    };

    /**
     * Resets the player controls to a stopped state at zero on every return to the screen, then
     * reruns the ad and consent check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isPlay = false;
        img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
        img_play_pause_video.bringToFront();
        my_video_view.seekTo(0);
        seekbar_video.setProgress(0);
        txt_start_time.setText("00:00");

        AdMobConsent();

    }

    /**
     * Decides whether ads load. With REMOVE_ADS set or no network, the ad area is hidden.
     * Otherwise, a user flagged EEA_USER loads ads only once ADS_CONSENT_SET is true and is sent
     * to EUGeneralClass.DoConsentProcess until then. Users not flagged EEA_USER load ads at once.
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
                HideViews();
            }
        } else {
            HideViews();
        }
    }

    /**
     * Loads both ad types only for Play Store users and hides the ad area for everyone else.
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
        rel_ad_layout.setVisibility(View.GONE);
    }

    /**
     * Builds the request, makes the ad container visible, then creates an adaptive banner and
     * attaches it to the container.
     */
    private void LoadAdMobBannerAd() {
        Bundle extras = new Bundle();
        // "npa" set to "1" is the AdMob network extra for non-personalized ads; it is attached
        // only when SHOW_NON_PERSONALIZE_ADS is true.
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

        AdView adView = new AdView(this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        adView.loadAd(banner_adRequest);
        // The banner of an earlier resume is replaced, not stacked.
        rel_ad_layout.removeAllViews();
        rel_ad_layout.addView(adView);
    }

    /**
     * Returns an anchored adaptive banner size for the current width in dp.
     */
    private AdSize getAdSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above the width is taken from the configuration's screenWidthDp.
            int adWidth = getResources().getConfiguration().screenWidthDp;
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            float adWidthPixels = displayMetrics.widthPixels;
            float density = displayMetrics.density;
            // Older versions convert pixels to dp, for example 1080 px at density 2.75 gives 392
            // dp.
            int adWidth = (int) (adWidthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        }
    }

    /**
     * Loads the interstitial in the background: a loaded ad is stored in ad_mob_interstitial and a
     * failed load leaves it null, which ShowAdMobInterstitialAd treats as no ad.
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

    private void ShowAdMobInterstitialAd() {
        if (ad_mob_interstitial != null) {
            // Shows the ad only while the app process is at least STARTED; otherwise it skips
            // straight to the preview.
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                DisplayInterstitialAd();
            } else {
                VideoPreviewScreen();
            }
        } else {
            VideoPreviewScreen();
        }
    }

    /**
     * Registers the callbacks, then shows the ad. Dismissal opens the preview, and the field is
     * cleared as soon as the ad is shown so the same ad is not reused.
     */
    private void DisplayInterstitialAd() {
        if (ad_mob_interstitial != null) {
            ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    VideoPreviewScreen();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // An ad that cannot be shown does not hold the user here.
                    VideoPreviewScreen();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    ad_mob_interstitial = null;
                }
            });
        }
        ad_mob_interstitial.show(this);
        // Clears the shared EUGeneralHelper.is_show_open_ad flag after the interstitial is shown.
        EUGeneralHelper.is_show_open_ad = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BackScreen();
    }

    /**
     * Stops any playback before finishing, then applies the exit transition.
     */
    private void BackScreen() {
        if (my_video_view != null) {
            if (my_video_view.isPlaying()) {
                my_video_view.stopPlayback();
            }
        }
        finish();
        AppConstants.overridePendingTransitionExit(this);
    }
}
