/*
 * Shows a menu of video editing tools, where each row plays a push animation and opens its own
 * editing activity with the shared selected video path passed as an intent extra. onCreate applies
 * the enter transition, then builds the layout, toolbar and click handlers. onResume re-runs the
 * ad decision chain every time the screen returns to the foreground. That chain reads stored flags
 * and either hides the ad container or loads an adaptive banner sized to the screen width. Back
 * navigation, from either the toolbar up arrow or the system back key, finishes the screen with
 * the exit transition and sets a shared open-ad flag.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class EditorToolsActivity extends AppCompatActivity {

    /**
     * Assigned this instance in SetView, so it holds the most recently created editor tools screen
     * until another creation replaces it.
     */
    public static Activity editor_tools_activity;

    LinearLayout lin_recording, lin_mute_video, lin_change_music, lin_crop_video, lin_fast_forward, lin_slow_motion;

    /**
     * Loaded once in SetView and shared by all six rows; each tap starts it on the tapped view
     * just before the matching screen is launched.
     */
    Animation push_animation;

    RelativeLayout rel_ad_layout;

    /**
     * Rebuilt on every LoadAdMobBannerAd call; whether it carries the non-personalised extras
     * depends on the stored preference at that moment.
     */
    AdRequest banner_adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.overridePendingTransitionEnter(EditorToolsActivity.this);
        SetView();
    }

    private void SetView() {
        setContentView(R.layout.activity_editor_tools);
        editor_tools_activity = this;
        push_animation = AnimationUtils.loadAnimation(EditorToolsActivity.this, R.anim.view_push);
        // Must follow setContentView, because setUpActionBar looks up the toolbar and its title
        // TextView in the inflated layout and calls setText on the title view.
        setUpActionBar();
        lin_recording = findViewById(R.id.editor_lin_record_voice);
        lin_mute_video = findViewById(R.id.editor_lin_mute_video);
        lin_change_music = findViewById(R.id.editor_lin_change_music);
        lin_crop_video = findViewById(R.id.editor_lin_crop_video);
        lin_fast_forward = findViewById(R.id.editor_lin_fast_forward);
        lin_slow_motion = findViewById(R.id.editor_lin_slow_motion);
        // All six rows follow the same pattern: animate the tapped view, then call the matching
        // launcher, which starts the target activity at once, so the animation plays while the
        // next screen opens.
        lin_recording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);
                RecordingScreen();
            }
        });
        lin_mute_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);
                MuteVideoScreen();
            }
        });
        lin_change_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);
                ChangeMusicScreen();
            }
        });
        lin_crop_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);
                CropVideoScreen();
            }
        });
        lin_fast_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);
                FastForwardScreen();
            }
        });
        lin_slow_motion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);
                SlowMotionScreen();
            }
        });
    }

    /**
     * Reads AppConstants.selected_video_path at tap time, so the path sent is whatever was last
     * stored there, not a value captured when this screen was created. The trimmed path, when one
     * is stored, goes under AppConstants.KEY_VIDEO_PATH, and the other five launchers differ only
     * in their target activity.
     */
    private void RecordingScreen() {
        if (!AppConstants.selected_video_path.trim().isEmpty()) {
            Intent intent_record = new Intent(EditorToolsActivity.this, RecordingVoiceVideoActivity.class);
            intent_record.putExtra(AppConstants.KEY_VIDEO_PATH, AppConstants.selected_video_path.trim());
            startActivity(intent_record);
        }
    }

    private void MuteVideoScreen() {
        if (!AppConstants.selected_video_path.trim().isEmpty()) {
            Intent intent_mute = new Intent(EditorToolsActivity.this, MuteVideoActivity.class);
            intent_mute.putExtra(AppConstants.KEY_VIDEO_PATH, AppConstants.selected_video_path.trim());
            startActivity(intent_mute);
        }
    }

    private void ChangeMusicScreen() {
        if (!AppConstants.selected_video_path.trim().isEmpty()) {
            Intent intent_change_music = new Intent(EditorToolsActivity.this, ModifyAudioActivity.class);
            intent_change_music.putExtra(AppConstants.KEY_VIDEO_PATH, AppConstants.selected_video_path.trim());
            startActivity(intent_change_music);
        }
    }

    private void CropVideoScreen() {
        if (!AppConstants.selected_video_path.trim().isEmpty()) {
            Intent intent_crop_video = new Intent(EditorToolsActivity.this, VideoCropActivity.class);
            intent_crop_video.putExtra(AppConstants.KEY_VIDEO_PATH, AppConstants.selected_video_path.trim());
            startActivity(intent_crop_video);
        }
    }

    private void FastForwardScreen() {
        if (!AppConstants.selected_video_path.trim().isEmpty()) {
            Intent intent_fast_forward_video = new Intent(EditorToolsActivity.this, FastForwardVideoActivity.class);
            intent_fast_forward_video.putExtra(AppConstants.KEY_VIDEO_PATH, AppConstants.selected_video_path.trim());
            startActivity(intent_fast_forward_video);
        }
    }

    private void SlowMotionScreen() {
        if (!AppConstants.selected_video_path.trim().isEmpty()) {
            Intent intent_slow_motion_video = new Intent(EditorToolsActivity.this, SlowMotionVideoActivity.class);
            intent_slow_motion_video.putExtra(AppConstants.KEY_VIDEO_PATH, AppConstants.selected_video_path.trim());
            startActivity(intent_slow_motion_video);
        }
    }

    private void setUpActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        TextView header_text_tv = findViewById(R.id.toolbar_title);
        header_text_tv.setText(getResources().getString(R.string.lbl_header_editor_tools));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The built-in title is hidden because the toolbar's own TextView shows the header string.
        // The up arrow enabled here is handled in onOptionsItemSelected.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Inflates R.menu.blank_menu into the toolbar, then defers to the default handling for the
        // return value.
        menuInflater.inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed so it takes the same exit path as the back
            // key, including the open-ad flag and the exit transition; other item ids fall through
            // to the superclass.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Runs on every resume, so a change to the stored ad flags, such as REMOVE_ADS
            // becoming true, takes effect when the user returns to this screen.
            AdMobConsent();
        } catch (Exception er) {
            er.toString();
        }
    }

    /**
     * Checks run in this order: removed ads, then connectivity, then EEA status with its consent
     * flag. Removed ads or being offline hides the container. An EEA user with consent already
     * set, or any non-EEA user, goes on to AdsProcess.
     */
    private void AdMobConsent() {
        boolean is_remove_ads = FastSave.getInstance().getBoolean("REMOVE_ADS", false);
        if (!is_remove_ads) {
            boolean is_online = EUGeneralClass.isOnline(EditorToolsActivity.this);
            if (is_online) {
                boolean is_eea_user = FastSave.getInstance().getBoolean("EEA_USER", false);
                if (is_eea_user) {
                    boolean ads_consent_set = FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false);
                    if (ads_consent_set) {
                        AdsProcess();
                    } else {
                        // When an EEA user has not yet set consent, no banner is loaded here; the
                        // flow goes to EUGeneralClass and the ad container keeps its current
                        // visibility.
                        EUGeneralClass.DoConsentProcess(EditorToolsActivity.this, EditorToolsActivity.this);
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
        // This stored flag alone decides whether a banner loads; if it is false or absent, the
        // container is hidden.
        boolean show_ad = FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false);
        if (show_ad) {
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
        // An "npa" value of "1" asks AdMob for non-personalised ads. The bundle is attached to the
        // request only when SHOW_NON_PERSONALIZE_ADS is true.
        extras.putString("npa", "1");
        boolean show_non_personalized_only = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false);
        if (show_non_personalized_only) {
            banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            banner_adRequest = new AdRequest.Builder().build();
        }
        rel_ad_layout = findViewById(R.id.ad_layout);
        // The container is made visible before the banner is added, which reverses any earlier
        // HideViews call on this same screen.
        rel_ad_layout.setVisibility(View.VISIBLE);
        // A new AdView is built and added to the container on each call, using the size from
        // getAdSize and the unit id held in EUGeneralHelper.
        AdView ad_mob_banner_ad = new AdView(this);
        ad_mob_banner_ad.setAdSize(getAdSize());
        ad_mob_banner_ad.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        ad_mob_banner_ad.loadAd(banner_adRequest);
        // The banner of an earlier resume is replaced, not stacked.
        rel_ad_layout.removeAllViews();
        rel_ad_layout.addView(ad_mob_banner_ad);
    }

    private AdSize getAdSize() {
        // On API 30 and above, the width comes straight from the configuration's screenWidthDp;
        // below that, it is computed from the default display's metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(EditorToolsActivity.this, getResources().getConfiguration().screenWidthDp);
        } else {
            // Get the default display
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            // Get the width of the screen
            float widthPixels = outMetrics.widthPixels;

            // Convert the screen width from pixels to DP
            float density = outMetrics.density;
            // Example: a width of 1080 px at density 2.625 gives 411.43 dp, which is cast to 411
            // before the anchored adaptive size is requested.
            float screenWidthDp = widthPixels / density;
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(EditorToolsActivity.this, (int) screenWidthDp);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // BackScreen runs after the default back handling. It sets EUGeneralHelper.is_show_open_ad
        // to true, calls finish, and applies the exit transition.
        BackScreen();
    }

    private void BackScreen() {
        EUGeneralHelper.is_show_open_ad = true;
        finish();
        AppConstants.overridePendingTransitionExit(EditorToolsActivity.this);
    }
}
