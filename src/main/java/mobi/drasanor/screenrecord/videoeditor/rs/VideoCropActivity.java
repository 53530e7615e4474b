/*
 * Lets the user crop a video file to a rectangle and a time range, then encodes the result with
 * FFmpeg and opens it in a preview screen. SetView loads the layout, reads the source path from
 * the launching Intent, creates a VideoPlayer whose progress callbacks drive the two-thumb
 * HorizontalSeekbar, and reads the video's size and rotation into CropVideoView. The player, the
 * seekbar thumbs and isVideoPlaying are shared by the lifecycle methods, PlayPause and the seekbar
 * callbacks. Pressing done builds an FFmpeg command from the crop rectangle and thumb positions
 * and runs it through RxFFmpegInvoke. MyRxFFmpegSubscriber then either shows a loaded interstitial
 * ad or goes straight to the preview, depending on stored ad flags.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.util.Util;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import mobi.drasanor.screenrecord.videoeditor.rs.cropview.HorizontalSeekbar;
import mobi.drasanor.screenrecord.videoeditor.rs.cropview.VideoPlayer;
import mobi.drasanor.screenrecord.videoeditor.rs.cropview.window.CropVideoView;

public class VideoCropActivity extends AppCompatActivity implements VideoPlayer.OnProgressUpdateListener, HorizontalSeekbar.SeekBarChangeListener {

    /**
     * Static reference to the current instance, set in SetView; each new instance overwrites it.
     */
    static public Activity video_crop_activity;
    CropVideoView crop_video_view;
    HorizontalSeekbar horizontal_progressbar;

    TextView txt_start_time, txt_end_time, txt_crop_progress;
    TextView txt_video_name, txt_video_size;
    Uri videoURI;
    File source_video_file, dest_video_file, output_video_dir;
    StringBuilder formatBuilder;
    Formatter formatter;
    VideoPlayer mVideoPlayer;
    /**
     * Path of the source video taken from the Intent extra; source_video_file is built from it
     * before the null check in SetView.
     */
    String video_path = "";
    /**
     * Length in milliseconds of the selected range, stored by HandleCropStart.
     */
    int TotalFinalDuration;

    LinearLayout lin_crop_portrait, lin_crop_landscape, lin_crop_aspect_4_3, lin_crop_aspect_16_9, lin_crop_custom, lin_crop_square;
    RelativeLayout rel_cropping_refresh, rel_cropping_functions, rel_crop_functions, rel_crop_done;
    ImageView img_play_pause_video;

    /**
     * State the player should have after the last PlayPause toggle; the pause in onPause and
     * onStop leaves it untouched, so onStart can resume playback.
     */
    boolean isVideoPlaying = false;
    Animation push_animation;
    Dialog dialog_progress;

    RelativeLayout rel_ad_layout;
    AdRequest banner_adRequest, interstitial_adRequest;
    /**
     * Interstitial loaded in LoadAdMobInterstitialAd; null until loading succeeds, after a failed
     * load, and once the ad has been shown.
     */
    InterstitialAd ad_mob_interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.overridePendingTransitionEnter(this);
        // The whole screen setup, including the player, runs from onCreate only once.
        SetView();
    }

    private void SetView() {
        setContentView(R.layout.activity_video_crop);
        video_crop_activity = this;

        push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);
        formatBuilder = new StringBuilder();
        // One builder and Formatter are reused for every time string; each result is stored in its
        // own String before the next call.
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        setUpActionBar();
        // The output folder must exist before HandleCropStart writes a file into it.
        SaveVideoFolder();

        videoURI = getIntent().getData();
        video_path = getIntent().getStringExtra(AppConstants.KEY_VIDEO_PATH);
        source_video_file = new File(video_path);

        crop_video_view = findViewById(R.id.cropVideoView);
        txt_crop_progress = findViewById(R.id.crop_txt_crop_progress);
        img_play_pause_video = findViewById(R.id.crop_img_play_pause);
        horizontal_progressbar = findViewById(R.id.crop_horizontal_seekbar);
        txt_start_time = findViewById(R.id.crop_txt_start_time);
        txt_end_time = findViewById(R.id.crop_txt_end_time);
        txt_video_name = findViewById(R.id.crop_txt_video_name);
        txt_video_size = findViewById(R.id.crop_txt_video_size);
        rel_crop_functions = findViewById(R.id.crop_rel_crop_functions);
        lin_crop_custom = findViewById(R.id.crop_ll_crop_custom);
        lin_crop_square= findViewById(R.id.crop_ll_crop_square);
        lin_crop_portrait = findViewById(R.id.crop_ll_crop_portrait);
        lin_crop_landscape = findViewById(R.id.crop_ll_crop_landscape);
        lin_crop_aspect_4_3 = findViewById(R.id.crop_ll_crop_aspect_4_3);
        lin_crop_aspect_16_9 = findViewById(R.id.crop_ll_crop_aspect_16_9);
        rel_cropping_refresh = findViewById(R.id.crop_rel_refresh);
        rel_cropping_functions = findViewById(R.id.crop_rel_cropping);
        rel_crop_done = findViewById(R.id.crop_rel_done);

        // Views are bound before this check, so the name, size and player set only when a path was
        // passed; initPlayer still finishes the activity if the file is missing.
        if (video_path != null) {
            txt_video_name.setText(source_video_file.getName().trim());
            txt_video_size.setText(AppConstants.getStringSizeLengthFile(source_video_file.length()));

            initPlayer(video_path);
        }

        lin_crop_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                // Custom mode unlocks the aspect ratio so the crop window can be dragged to any
                // shape.
                crop_video_view.setFixedAspectRatio(false);
            }
        });

        lin_crop_square.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                crop_video_view.setFixedAspectRatio(true);
                // Equal values give a square frame; portrait and landscape below use 8:16 and
                // 16:8, i.e. 1:2 and 2:1.
                crop_video_view.setAspectRatio(10, 10);
            }
        });

        lin_crop_portrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                crop_video_view.setFixedAspectRatio(true);
                crop_video_view.setAspectRatio(8, 16);
            }
        });

        lin_crop_landscape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                crop_video_view.setFixedAspectRatio(true);
                crop_video_view.setAspectRatio(16, 8);
            }
        });

        lin_crop_aspect_4_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                crop_video_view.setFixedAspectRatio(true);
                crop_video_view.setAspectRatio(4, 3);
            }
        });

        lin_crop_aspect_16_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                crop_video_view.setFixedAspectRatio(true);
                crop_video_view.setAspectRatio(16, 9);
            }
        });

        img_play_pause_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayPause();
            }
        });

        rel_cropping_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the crop window to a free ratio, as the custom option does.
                crop_video_view.setFixedAspectRatio(false);
            }
        });

        rel_cropping_functions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the panel that holds the aspect-ratio options.
                if (rel_crop_functions.getVisibility() == View.VISIBLE) {
                    rel_crop_functions.setVisibility(View.GONE);
                } else {
                    rel_crop_functions.setVisibility(View.VISIBLE);
                }
            }
        });

        rel_crop_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                HandleCropStart();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only if the user had playback running before the activity was stopped.
        if (mVideoPlayer != null && isVideoPlaying) {
            mVideoPlayer.play(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mVideoPlayer != null) {
            mVideoPlayer.play(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoPlayer != null) {
            mVideoPlayer.play(false);
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before super.onDestroy so no further progress callbacks reach the
        // torn-down views.
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onFirstTimeUpdate(long duration, long position) {
        // The listener is attached only once the duration is known, so thumb changes never seek a
        // player whose length is unknown. Both thumbs start at the ends: 0 and duration.
        horizontal_progressbar.setSeekBarChangeListener(VideoCropActivity.this);
        horizontal_progressbar.setMaxValue(duration);
        horizontal_progressbar.setLeftProgress(0);
        horizontal_progressbar.setRightProgress(duration);
        // A minimum gap of zero lets the two thumbs meet.
        horizontal_progressbar.setProgressMinDiff(0);
    }

    @Override
    public void onProgressUpdate(long time, long max, long position) {
        horizontal_progressbar.videoPlayingProgress(time);
        // Stops playback once the position reaches the right thumb, so preview stays within the
        // selected range; PlayPause pauses because the player is playing.
        if (mVideoPlayer.isPlaying() && time >= horizontal_progressbar.getRightProgress()) {
            if (mVideoPlayer.isPlaying()) {
                PlayPause();
            }
        }

        horizontal_progressbar.setSliceBlocked(false);
        horizontal_progressbar.removeVideoStatusThumb();
    }

    private void PlayPause() {
        // Records the state after the toggle: true when the player is about to start.
        isVideoPlaying = !this.mVideoPlayer.isPlaying();
        if (this.mVideoPlayer.isPlaying()) {
            // Here isPlaying is true, so this call passes false and pauses.
            this.mVideoPlayer.play(!mVideoPlayer.isPlaying());
            horizontal_progressbar.setSliceBlocked(false);
            horizontal_progressbar.removeVideoStatusThumb();
            img_play_pause_video.setImageResource(R.drawable.ic_vector_play_video);
        } else {
            // Playback always restarts from the left thumb rather than from where it stopped, so
            // the preview covers the chosen range from its start.
            this.mVideoPlayer.seekTo(horizontal_progressbar.getLeftProgress());
            this.mVideoPlayer.play(!mVideoPlayer.isPlaying());
            horizontal_progressbar.videoPlayingProgress(horizontal_progressbar.getLeftProgress());
            img_play_pause_video.setImageResource(R.drawable.ic_vector_pause_video);
        }
    }

    private void initPlayer(String selectedVideo) {
        File file = new File(selectedVideo);
        // A missing file cancels the screen with RESULT_CANCELED before any player is created, so
        // mVideoPlayer stays null and the lifecycle methods skip it.
        if (!file.exists()) {
            EUGeneralClass.ShowErrorToast(this, "File doesn't exists!");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        mVideoPlayer = new VideoPlayer(this);
        // The crop view gets the same underlying player so it renders the frames being cropped.
        crop_video_view.setPlayer(mVideoPlayer.getPlayer());
        mVideoPlayer.initMediaSource(this, selectedVideo);

        // From here onFirstTimeUpdate and onProgressUpdate feed the seekbar.
        mVideoPlayer.setUpdateListener(this);

        fetchVideoInfo(selectedVideo);

    }

    private void fetchVideoInfo(String selectedVideo) {
        MediaMetadataRetriever retriever = null;
        FileInputStream input = null;
        try {
            retriever = new MediaMetadataRetriever();

            // Reads metadata through a file descriptor opened from the absolute path.
            input = new FileInputStream(new File(selectedVideo).getAbsolutePath());
            retriever.setDataSource(input.getFD());

            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            // Any metadata key that is missing gives null, and Integer.valueOf then throws
            // NumberFormatException, which the RuntimeException branch below catches; initBounds
            // is then not called.
            crop_video_view.initBounds(Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(rotation));

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (RuntimeException e) {
            e.printStackTrace();

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (retriever != null) {
                try {
                    // release declares IOException; sneakyThrow passes it on as an unchecked throw
                    // since this method declares none.
                    retriever.release();
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception propagates
        // unchanged while the compiler treats the call as throwing T.
        throw (T) thrown;
    }

    private void HandleCropStart() {

        // Crop rectangle from the crop view; its width and height fill the width and height slots
        // of FFmpeg's crop filter, and left and top fill the x and y offsets.
        Rect cropRect = crop_video_view.getCropRect();
        long min = horizontal_progressbar.getLeftProgress();
        // The length of the range: right thumb minus left thumb, in milliseconds.
        long length = horizontal_progressbar.getRightProgress() - horizontal_progressbar.getLeftProgress();
        String seconds = Util.getStringForTime(formatBuilder, formatter, min - min % 1000);
        String time = Util.getStringForTime(formatBuilder, formatter, length - length % 1000);

        // The whole seconds are formatted (the remainder is taken off first, as getStringForTime
        // rounds) and the millisecond remainder is appended in three digits. For min = 65050,
        // getStringForTime gives "01:05" and start_time becomes "01:05.050".
        String start_time = seconds + "." + String.format(Locale.US, "%03d", min % 1000);
        // Used with -t, so it is a duration. For thumbs at 5000 and 20000, length = 15000 and
        // length_time is "00:15.000".
        String length_time = time + "." + String.format(Locale.US, "%03d", length % 1000);

        TotalFinalDuration = (int) length;

        String executeSourcePath = source_video_file.getAbsolutePath().trim();
        // The timestamp keeps file names distinct per run; Locale.US keeps digits ASCII regardless
        // of device locale.
        String time_stamp = new SimpleDateFormat(AppConstants.TIME_FORMAT, Locale.US).format(new Date());
        String finalOutputPath = AppConstants.CROP_VIDEO_NAME + time_stamp + ".mp4";
        dest_video_file = new File(this.output_video_dir + File.separator + finalOutputPath);
        finalOutputPath = dest_video_file.getAbsolutePath().trim();
        // -y overwrites an existing output, -ss before -i seeks in the input before decoding, -t
        // limits output length, exact=0 is passed to the crop filter, and the ultrafast preset
        // favours encoding speed over file size.
        String[] commandOfCropVideo = new String[]{"-y", "-ss", start_time, "-i", executeSourcePath, "-t", length_time, "-vf", String.format("crop=%d:%d:%d:%d:exact=0", cropRect.width(), cropRect.height(), cropRect.left, cropRect.top), "-preset", "ultrafast", finalOutputPath};

        // The dialog is not cancelable by back press; it closes through the subscriber callbacks
        // or its cancel button.
        ShowProgressDialog();

        MyRxFFmpegSubscriber rxFFmpegSubscriber = new MyRxFFmpegSubscriber();
        // FFmpeg runs asynchronously; results arrive in MyRxFFmpegSubscriber.
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandOfCropVideo).subscribe(rxFFmpegSubscriber);
    }

    private void VideoPreviewScreen() {
        Intent video_preview_activity = new Intent(this, VideoPreviewActivity.class);
        // Passes the output path on; this screen finishes so back from the preview does not return
        // here.
        video_preview_activity.putExtra(AppConstants.KEY_VIDEO_PATH, dest_video_file.toString());
        startActivity(video_preview_activity);
        finish();
    }

    protected void ShowProgressDialog() {
        dialog_progress = new Dialog(this, R.style.TransparentBackground);
        dialog_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_progress.setContentView(R.layout.dialog_video_progress);
        dialog_progress.setCancelable(false);

        TextView txt_header = dialog_progress.findViewById(R.id.dialog_progress_txt_header);
        TextView txt_message = dialog_progress.findViewById(R.id.dialog_progress_txt_message);
        Button btn_cancel = dialog_progress.findViewById(R.id.dialog_progress_btn_cancel);

        String header_text = getResources().getString(R.string.lbl_video_creation_header);
        String message_text = getResources().getString(R.string.lbl_video_creation_message);
        txt_header.setText(header_text);
        txt_message.setText(message_text);
        btn_cancel.setText(getResources().getString(R.string.lbl_cancel));

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the running command, deletes the output file only if FFmpeg has already
                // created it, then closes the dialog.
                RxFFmpegInvoke.getInstance().exit();
                if (dest_video_file != null && dest_video_file.exists()) {
                    AppConstants.deleteCancelFile(VideoCropActivity.this, dest_video_file.toString());
                }
                dialog_progress.dismiss();
            }
        });

        dialog_progress.show();
    }

    protected void HideProgressDialog() {
        if (dialog_progress != null) {
            dialog_progress.dismiss();
        }
    }

    @Override
    public void seekBarValueChanged(long leftThumb, long rightThumb) {
        // The player seeks to the left thumb only when getSelectedThumb returns 1; both time
        // labels are updated on every change.
        if (horizontal_progressbar.getSelectedThumb() == 1) {
            mVideoPlayer.seekTo(leftThumb);
        }
        txt_end_time.setText(Util.getStringForTime(formatBuilder, formatter, rightThumb));
        txt_start_time.setText(Util.getStringForTime(formatBuilder, formatter, leftThumb));
    }

    /**
     * Movies > app folder > edited video folder
     */
    private void SaveVideoFolder() {
        // Output goes under the public Movies directory in the app folder, then the edited-videos
        // subfolder.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + File.separator + AppConstants.APP_FOLDER_NAME
                + File.separator + AppConstants.EDITED_VIDEO_FOLDER_NAME;
        output_video_dir = new File(path);

        if (!output_video_dir.exists()) {
            output_video_dir.mkdirs();
        }
    }

    /**
     * Set Up ActionBar
     */
    private void setUpActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        TextView txt_title = findViewById(R.id.toolbar_title);
        txt_title.setText(getResources().getString(R.string.lbl_header_crop_video));

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // The title is shown in the toolbar's own TextView, so the default action bar title is
        // hidden.
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tool_back_white);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar back arrow behaves like the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ads Consent
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Consent and ad loading are re-run on every resume.
        AdMobConsent();
    }

    private void AdMobConsent() {
        // Ads are skipped when REMOVE_ADS is set or the device is offline; EEA users without
        // stored consent go through the consent process before any ad loads.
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

    private void AdsProcess() {
        // Ads load only when GOOGLE_PLAY_STORE_USER_ONLY is stored as true; otherwise the ad area
        // is hidden.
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
     * Load Banner Ad
     */
    private void LoadAdMobBannerAd() {
        Bundle extras = new Bundle();
        // The npa extra asks AdMob for non-personalized ads; it is attached only when
        // SHOW_NON_PERSONALIZE_ADS is set.
        extras.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            banner_adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            banner_adRequest = new AdRequest.Builder()
                    .build();
        }

        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.VISIBLE);

        // A new AdView is created and added to the ad layout each time this runs, sized by
        // getAdSize.
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(getAdSize());
        mAdView.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        mAdView.loadAd(banner_adRequest);
        // The banner of an earlier resume is replaced, not stacked.
        rel_ad_layout.removeAllViews();
        rel_ad_layout.addView(mAdView);

    }

    private AdSize getAdSize() {
        // Determine the screen width in dp to use for the ad width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Configuration configuration = this.getResources().getConfiguration();
            int screenWidthDp = configuration.screenWidthDp;
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, screenWidthDp);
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

    /**
     * Load Interstitial Ad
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
                interstitial_adRequest = new AdRequest.Builder()
                        .build();
            }

            // Loading is asynchronous; ShowAdMobInterstitialAd finds null in ad_mob_interstitial
            // until onAdLoaded runs.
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
            // The ad is shown only while the app process is at least STARTED; otherwise, or when
            // no ad is loaded, the preview opens directly.
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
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
            ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The preview opens only after the user closes the ad, so the ad never hides
                    // the result screen.
                    VideoPreviewScreen();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // An ad that cannot be shown does not hold the user here.
                    VideoPreviewScreen();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Clears the reference once shown so the same ad is not shown again.
                    ad_mob_interstitial = null;
                }
            });
        }

        ad_mob_interstitial.show(this);
        // Sets a shared flag in EUGeneralHelper to false after the interstitial is shown.
        EUGeneralHelper.is_show_open_ad = false;
    }

    @Override
    public void onBackPressed() {
        // The framework finishes the activity here; BackScreen also applies the exit transition.
        super.onBackPressed();
        BackScreen();
    }

    private void BackScreen() {
        finish();
        AppConstants.overridePendingTransitionExit(this);
    }

    /**
     * Receives FFmpeg callbacks for the command started in HandleCropStart; it is an inner class,
     * so it uses the activity's dialog, player and ad state.
     */
    public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {

        @Override
        public void onFinish() {

            Log.e("TAG", "finish");
            HideProgressDialog();

            // Releases the player only if it is still playing when encoding ends.
            if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
                mVideoPlayer.release();
            }

            // Interstitials are considered only for GOOGLE_PLAY_STORE_USER_ONLY users without
            // REMOVE_ADS; every other path opens the preview at once.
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
            // Logs only; the progress value is not shown on screen.
            Log.e("TAG", "" + progress);
        }

        @Override
        public void onCancel() {
            // Closes the dialog without opening the preview; the partial output stays unless the
            // dialog's cancel button removed it.
            HideProgressDialog();

        }

        @Override
        public void onError(String message) {
            HideProgressDialog();
            // The user sees a generic message; the FFmpeg message passed in is not shown.
            EUGeneralClass.ShowErrorToast(VideoCropActivity.this, "Video Creation failed. Please check log for the details!");
        }
    }

}
