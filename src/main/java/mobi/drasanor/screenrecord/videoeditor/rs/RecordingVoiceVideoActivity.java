/*
 * Lets the user record a voice-over for an existing video and merge it into a new video file. The
 * source video is shown muted, and the record button starts the microphone recorder and plays the
 * video once from near its start. A countdown timer stops the recording and reveals the toolbar
 * save button. The save button runs an FFmpeg command that keeps the source video track and
 * replaces its audio with the recording, then opens a preview of the result, with an interstitial
 * ad shown first when the stored flags allow it. Shared fields carry state from one step to the
 * next: the recording path is set before the merge reads it, and the destination file is set
 * before the preview reads it.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RecordingVoiceVideoActivity extends AppCompatActivity {

    private static final String TAG = "RecordActivity";

    /**
     * Holds the most recently created instance; it is assigned in SetView and never cleared in
     * this class.
     */
    public static Activity activity_record_video;

    ImageView img_toolbar_save;
    Uri videoURI;

    VideoView my_video_view;
    ProgressBar progressbar_recording;
    ImageView img_recording_wave;
    RelativeLayout rel_btn_record;
    Handler durationHandler = new Handler();

    /**
     * Shared by all instances because it is static. The concurrent queue lets addUIAction enqueue
     * work from any thread while mRunnable drains it on mHandler's thread.
     */
    protected static final Queue<Callable> actionQueue = new ConcurrentLinkedQueue<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, and
     * every queued UI action runs on that thread.
     */
    protected static final Handler mHandler = new Handler();
    // Runs all queued UI actions, then reschedules itself every 250 ms.
    protected static final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Callable c;
            // Keeps polling until the queue is empty, so actions added during the drain also run
            // in this pass. An exception from one callable is logged, and the remaining callables
            // still run.
            do {
                c = actionQueue.poll();
                if (c != null) {
                    try {
                        c.call();
                    } catch (Exception e) {
                        Log.e(TAG, String.format(
                                "Running UI action received error.%s", e.toString()));
                    }
                }
            } while (c != null);
            // Reschedules itself unconditionally, so once started the loop keeps running every 250
            // ms.
            mHandler.postDelayed(this, 250);
        }
    };

    TextView txt_recording_status;
    MediaRecorder media_recorder;

    /**
     * Set back to false when a recording finishes; is_record becomes true at the same moment.
     */
    Boolean record = false;
    boolean is_record = false;
    String video_path = "";
    File source_video_file;

    CountDownTimer countdown_timer;

    File record_audio_dir;
    File output_video_dir;
    String record_file_name;
    TextView lbl_recording_info;

    File dest_video_file;
    Dialog dialog_progress;

    InterstitialAd ad_mob_interstitial;
    AdRequest banner_adRequest,interstitial_adRequest;
    RelativeLayout rel_ad_layout;

    Animation push_animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.overridePendingTransitionEnter(RecordingVoiceVideoActivity.this);
        SetView();
    }

    private void SetView() {

        setContentView(R.layout.activity_recording_voice_video);
        activity_record_video = this;

        // Installs a VM policy built with no detections, which replaces the process-wide policy
        // and turns off its checks.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);

        setUpActionBar();
        // Must run before any recording or merge, because it sets record_audio_dir and
        // output_video_dir, which checkRecordDir and MergeRecordedAudio read.
        SaveVideoFolder();

        videoURI = getIntent().getData();
        video_path = getIntent().getStringExtra(AppConstants.KEY_VIDEO_PATH);
        // If the intent lacks the path extra, video_path is null and the File constructor throws a
        // NullPointerException. The player below uses this path, not videoURI.
        source_video_file = new File(video_path);

        my_video_view = findViewById(R.id.recording_video_view);
        progressbar_recording = findViewById(R.id.recording_video_progressbar);
        rel_btn_record = findViewById(R.id.recording_rel_btn_record);
        txt_recording_status = findViewById(R.id.recording_txt_record_status);
        lbl_recording_info = findViewById(R.id.recording_lbl_record_info);
        img_recording_wave = findViewById(R.id.recording_img_wave);

        img_recording_wave.setVisibility(View.GONE);
        txt_recording_status.setVisibility(View.GONE);

        is_record = false;
        mHandler.postDelayed(mRunnable, 250);

        my_video_view.setVideoURI(Uri.parse(source_video_file.getAbsolutePath()));
        my_video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Mutes the source track so that only the live narration is heard while recording.
                mp.setVolume(0, 0);
            }
        });
        // Start, pause and seek in this order leave the view paused at 100 ms instead of playing.
        my_video_view.start();
        my_video_view.pause();
        my_video_view.seekTo(100);

        rel_btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordingProcess();
            }
        });

    }

    /**
     * Each call ends a take still running, then creates a new MediaRecorder and a new
     * CountDownTimer. Any exception, for example from prepare or start, is caught: the steps after
     * the failing one are skipped, the recorder is released, the indicators go back and the user
     * is told.
     */
    private void RecordingProcess() {

        try{

            if(!record){
                rel_btn_record.setBackgroundResource(R.drawable.ic_recording_round);
            }

            if(my_video_view.isPlaying()){
                my_video_view.pause();
            }

            txt_recording_status.setVisibility(View.VISIBLE);
            img_recording_wave.setVisibility(View.VISIBLE);

            // Rewinds to 100 ms so that the narration begins in step with the start of the video.
            my_video_view.seekTo(100);

            // Produces a new file name on every call, so each take is written to its own file.
            checkRecordDir();

            StopRecording();
            media_recorder = new MediaRecorder();

            media_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            media_recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            media_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Caps the recording at the video length in milliseconds.
            media_recorder.setMaxDuration(my_video_view.getDuration());
            media_recorder.setOutputFile(record_file_name);
            // MediaRecorder requires the source, format, encoder and output to be set, in this
            // order, before prepare, and prepare before start.
            media_recorder.prepare();
            media_recorder.start();

            my_video_view.start();

            // The maximum is in milliseconds so that it matches getCurrentPosition in
            // recording_runnable.
            progressbar_recording.setMax(my_video_view.getDuration());

            // The first progress update comes after one second, and later ones every 100 ms while
            // the video plays.
            durationHandler.postDelayed(recording_runnable, 1000);

            // Adds one second beyond the video. For example, a 30000 ms video gives a 31000 ms
            // timer with a tick every 1000 ms, and onFinish fires about a second after playback
            // ends.
            long total_time = my_video_view.getDuration() + 1000;

            countdown_timer = new CountDownTimer(total_time,1000) {
                int count = 0;

                public void onTick(long millisUntilFinished) {
                    ++count;
                }

                // Ends a take: resets the record button, hides the recording indicators, reveals
                // the save button and then releases the recorder.
                public void onFinish() {

                    rel_btn_record.setBackgroundResource(R.drawable.ic_normal_recording_round);
                    img_recording_wave.setVisibility(View.GONE);
                    txt_recording_status.setVisibility(View.GONE);
                    txt_recording_status.setText(R.string.AfterRecord);

                    if(img_toolbar_save != null){
                        img_toolbar_save.setVisibility(View.VISIBLE);
                    }

                    record = false;
                    is_record = true;

                    StopRecording();

                    // Runs after the timer has already finished, so this only drops the reference
                    // held by the field.
                    if (countdown_timer != null) {
                        countdown_timer.cancel();
                        countdown_timer = null;
                    }

                }
            }.start();
        }catch (Exception e){
            StopRecording();
            rel_btn_record.setBackgroundResource(R.drawable.ic_normal_recording_round);
            img_recording_wave.setVisibility(View.GONE);
            txt_recording_status.setVisibility(View.GONE);
            EUGeneralClass.ShowErrorToast(RecordingVoiceVideoActivity.this, "Can't record audio!");
        }

    }
    /**
     * Updates the progress bar from the playback position, then stops rescheduling itself once the
     * video is no longer playing.
     */
    Runnable recording_runnable = new Runnable() {
        @Override
        public void run() {

            progressbar_recording.setProgress(my_video_view.getCurrentPosition());
            if(my_video_view.isPlaying()){
                durationHandler.postDelayed(this, 100);
            }

        }
    };
    /**
     * Cancels the take's timer, so it cannot end a later take, then calls stop, reset and release
     * in the order MediaRecorder requires. If stop throws, for example on a take that holds no
     * data, the recorder is released all the same.
     */
    private void StopRecording() {
        if (countdown_timer != null) {
            countdown_timer.cancel();
        }
        try {

            if (media_recorder != null) {
                media_recorder.stop();
                media_recorder.reset();
                media_recorder.release();
                media_recorder = null;
            }

        } catch (RuntimeException stopException) {
            media_recorder.release();
            media_recorder = null;
        }

    }
    private void checkRecordDir() {
        // The millis value is joined to ".mp3" as a string before valueOf runs, giving a path of
        // the form record_audio_dir/<millis>.mp3.
        record_file_name = record_audio_dir + File.separator + String.valueOf(System.currentTimeMillis() + ".mp3");
    }

    /**
     * May be called from any thread. The callable runs on mHandler's thread within about 250 ms,
     * in the order it was added.
     */
    public static void addUIAction(final Callable callback) {
        actionQueue.add(callback);
    }

    private void SaveVideoFolder(){

        // Recordings go to the app-specific external files directory, which getExternalFilesDir
        // creates if it is missing.
        String record_audio_dir_path = getExternalFilesDir(AppConstants.APP_FOLDER_NAME + File.separator + AppConstants.RECORD_FOLDER_NAME).toString();
        record_audio_dir = new File(record_audio_dir_path);
        if (!record_audio_dir.exists()) {
            record_audio_dir.mkdirs();
        }

        // Merged videos go to a subfolder of the shared public Movies directory. The result of
        // mkdirs is not checked.
        String output_recorded_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + AppConstants.APP_FOLDER_NAME + File.separator + AppConstants.EDITED_VIDEO_FOLDER_NAME;
        output_video_dir = new File(output_recorded_dir);
        if(!output_video_dir.exists()){
            output_video_dir.mkdirs();
        }
    }

    /**
     * Reads record_file_name, which only a started recording sets. The save button that calls this
     * becomes visible only after a recording's timer has finished.
     */
    private void MergeRecordedAudio(){

        String source_video_file_path = source_video_file.getAbsolutePath().trim();
        String record_audio_file_path = record_file_name;

        // Locale.US keeps the digits of the timestamp ASCII whatever the device locale is.
        String timeStamp = new SimpleDateFormat(AppConstants.TIME_FORMAT, Locale.US).format(new Date());
        String output_file = AppConstants.RECORD_VIDEO_NAME + timeStamp + ".mp4";
        dest_video_file = new File(output_video_dir + File.separator + output_file);

        // Input 0 is the source video and input 1 is the recording. The two maps keep only video
        // from input 0 and audio from input 1, so the source audio is dropped. The video is
        // re-encoded as mpeg4 at 30 fps, the audio is written as 2 channels at 22050 Hz, -shortest
        // ends the output at the shorter input, and -y overwrites an existing output file.
        String[] complexCommand = new String[]{"-y", "-i",source_video_file_path,"-i",record_audio_file_path,"-strict","experimental","-preset","ultrafast","-map","0:v","-map","1:a","-r","30","-vcodec","mpeg4", "-ab","48000", "-ac","2", "-ar","22050", "-shortest",dest_video_file.getAbsolutePath().trim()};
        TotalFinalDuration = (int) AppConstants.getDuration(this, Uri.parse(source_video_file_path));
        ShowProgressDialog();
        MyRxFFmpegSubscriber myRxFFmpegSubscriber = new MyRxFFmpegSubscriber();
        // The command runs asynchronously, and MyRxFFmpegSubscriber's callbacks decide the next
        // step.
        RxFFmpegInvoke.getInstance().runCommandRxJava(complexCommand).subscribe(myRxFFmpegSubscriber);
    }

    int TotalFinalDuration;
    /**
     * Receives the result of the merge. Success leads toward the preview, while cancel and error
     * only close the progress dialog.
     */
    public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {
        @Override
        public void onFinish() {
            Log.e("TAG", "finish");
            HideProgressDialog();
            if (my_video_view!= null) {
                if (my_video_view.isPlaying()) {
                    my_video_view.stopPlayback();
                }
            }

            // The interstitial path is taken only for Play Store users who have not removed ads.
            // Every other case goes straight to the preview, and the ad path also ends in the
            // preview.
            if(FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY",false)){
                if(!FastSave.getInstance().getBoolean("REMOVE_ADS",false)) {
                    ShowAdMobInterstitialAd();
                }else{
                    VideoPreviewScreen();
                }
            }else{
                VideoPreviewScreen();
            }
        }

        @Override
        public void onProgress(int progress, long progressTime) {
            Log.e("TAG", progress + "");
        }

        @Override
        public void onCancel() {
            HideProgressDialog();
        }

        @Override
        public void onError(String message) {
            // No navigation happens on failure, so the user stays on this screen and can try
            // saving again.
            HideProgressDialog();
            EUGeneralClass.ShowErrorToast(RecordingVoiceVideoActivity.this,"Video Creation failed. Please check log for the details.");
        }
    }

    protected void ShowProgressDialog(){

        // A new dialog is built on every call. Because it is not cancelable, only its button can
        // dismiss it.
        dialog_progress = new Dialog(RecordingVoiceVideoActivity.this, R.style.TransparentBackground);
        dialog_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_progress.setContentView(R.layout.dialog_video_progress);
        dialog_progress.setCancelable(false);

        TextView txt_progress_header = dialog_progress.findViewById(R.id.dialog_progress_txt_header);
        TextView txt_progress_message = dialog_progress.findViewById(R.id.dialog_progress_txt_message);
        Button progress_btn_cancel = dialog_progress.findViewById(R.id.dialog_progress_btn_cancel);

        String header = getResources().getString(R.string.lbl_video_creation_header);
        String message = getResources().getString(R.string.lbl_video_creation_message);

        txt_progress_header.setText(header);
        txt_progress_message.setText(message);

        progress_btn_cancel.setText(getResources().getString(R.string.lbl_cancel));
        progress_btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the merge, deletes the destination file only if it already exists, then
                // closes the dialog.
                RxFFmpegInvoke.getInstance().exit();
                if(dest_video_file != null){
                    if(dest_video_file.exists()){
                        AppConstants.deleteCancelFile(RecordingVoiceVideoActivity.this,dest_video_file.toString());
                    }
                }
                dialog_progress.dismiss();
            }
        });
        dialog_progress.show();

    }

    protected void HideProgressDialog(){
        // The null check covers FFmpeg callbacks that arrive before any dialog was created.
        if(dialog_progress != null){
            dialog_progress.dismiss();
        }
    }

    private void VideoPreviewScreen(){
        // Needs dest_video_file, which MergeRecordedAudio sets. Calling finish removes this
        // screen, so going back from the preview skips it.
        Intent returnIntent = new Intent(RecordingVoiceVideoActivity.this, VideoPreviewActivity.class);
        returnIntent.putExtra(AppConstants.KEY_VIDEO_PATH, dest_video_file.toString());
        startActivity(returnIntent);
        finish();
    }

    private void setUpActionBar(){
        Toolbar myToolbar = findViewById(R.id.toolbar_actionbar);
        TextView txt_toolbar_title = findViewById(R.id.toolbar_title);

        String title = getResources().getString(R.string.lbl_header_record);
        txt_toolbar_title.setText(title);

        img_toolbar_save = findViewById(R.id.toolbar_img_save);
        // Hidden until a recording's timer finishes, which keeps a merge from starting before a
        // recording exists.
        img_toolbar_save.setVisibility(View.GONE);

        img_toolbar_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                MergeRecordedAudio();
            }
        });

        setSupportActionBar(myToolbar);
        ActionBar actionbar = getSupportActionBar();

        // The built-in title is hidden because txt_toolbar_title displays it.
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(true);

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

        // The toolbar's up arrow goes through the same path as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so ads and consent are checked again each time the screen returns
        // to the foreground.
        AdMobConsent();
    }

    /**
     * Hides the ad area when ads are removed or the device is offline. An EEA user without stored
     * consent goes to the consent process, and everyone else goes on to AdsProcess.
     */
    private void AdMobConsent(){

        if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)){
            if (EUGeneralClass.isOnline(RecordingVoiceVideoActivity.this)) {
                if(FastSave.getInstance().getBoolean("EEA_USER",false)){
                    if(FastSave.getInstance().getBoolean("ADS_CONSENT_SET",false)){
                        AdsProcess();
                    }else{
                        EUGeneralClass.DoConsentProcess(RecordingVoiceVideoActivity.this,RecordingVoiceVideoActivity.this);
                    }
                }else{
                    AdsProcess();
                }
            }else{
                HideViews();
            }
        }else{
            HideViews();
        }
    }

    private void AdsProcess(){
        if(FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY",false)){
            LoadAdMobBannerAd();
            LoadAdMobInterstitialAd();
        }else{
            HideViews();
        }
    }

    private void HideViews(){
        rel_ad_layout= findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }

    private void LoadAdMobBannerAd(){

        Bundle extras = new Bundle();
        // The "npa" extra with value "1" is the AdMob signal for non-personalized ads. It is
        // attached only when SHOW_NON_PERSONALIZE_ADS is set.
        extras.putString("npa", "1");

        if(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS",false)){
            banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter .class, extras).build();
        }else{
            banner_adRequest = new AdRequest.Builder().build();
        }

        rel_ad_layout= findViewById(R.id.ad_layout);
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
     * Builds an adaptive banner that spans the full width in dp. On API 30 and later the width
     * comes from the configuration. Earlier versions divide pixels by density, for example 1080 /
     * 2.75 = 392.7, which the cast truncates to 392.
     */
    private AdSize getAdSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, getResources().getConfiguration().screenWidthDp);
        }else{
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            int adWidth = (int) (widthPixels / density);

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        }
    }

    private void LoadAdMobInterstitialAd(){

        try{

            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            if(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS",false)){
                interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter .class, extras).build();
            }else{
                interstitial_adRequest = new AdRequest.Builder().build();
            }

            // Loading is asynchronous, so the merge can finish before an ad arrives. In that case
            // ShowAdMobInterstitialAd finds the field null and goes straight to the preview.
            InterstitialAd.load(this, EUGeneralHelper.ad_mob_interstitial_ad_id, interstitial_adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // ad_mob_interstitial stays null until an ad is loaded.
                    ad_mob_interstitial = interstitialAd;

                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    ad_mob_interstitial = null;
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the ad only if one is loaded and the app process is at least STARTED. Otherwise it
     * opens the preview at once.
     */
    private void ShowAdMobInterstitialAd(){

        if (ad_mob_interstitial != null) {
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                DisplayInterstitialAd();
            }else{
                VideoPreviewScreen();
            }
        } else {
            VideoPreviewScreen();
        }
    }

    private void DisplayInterstitialAd(){

        if (ad_mob_interstitial != null) {
            // When the ad is dismissed, the preview opens. Once the ad is shown, the reference is
            // cleared so that a new load is needed for the next ad.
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

        ad_mob_interstitial.show(RecordingVoiceVideoActivity.this);
        EUGeneralHelper.is_show_open_ad = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BackScreen();
    }

    /**
     * Stops playback before finishing so the VideoView's player is stopped. The exit transition is
     * applied right after finish.
     */
    private void BackScreen(){

        // A take still running ends with the screen, releasing the microphone.
        StopRecording();
        if (my_video_view!= null) {
            if (my_video_view.isPlaying()) {
                my_video_view.stopPlayback();
            }
        }

        finish();
        AppConstants.overridePendingTransitionExit(RecordingVoiceVideoActivity.this);

    }

}
