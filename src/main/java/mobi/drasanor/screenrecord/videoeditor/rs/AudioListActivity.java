/*
 * Lets the user pick an MP3 from the device's media store and hands the choice back to the calling
 * screen. On creation the layout is bound and an AsyncTask queries MediaStore off the main thread.
 * It then posts message 0 for success or 99 for failure to a main-looper Handler, which builds the
 * list adapter or shows the empty label. Tapping a row writes the path and duration into
 * AppConstants and finishes with RESULT_OK, so the caller reads the choice from there. On every
 * resume a chain of FastSave flags decides whether to show a banner ad, start consent, or hide the
 * ad area.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import mobi.drasanor.screenrecord.videoeditor.rs.adapters.AudioListAdapter;
import mobi.drasanor.screenrecord.videoeditor.rs.classes.AudiosData;

public class AudioListActivity extends AppCompatActivity {

    /**
     * Set to the current instance in SetView and keeps pointing at the last created instance until
     * another one replaces it.
     */
    public static Activity audio_list_activity;

    LottieAnimationView lottie_anim_view;
    TextView lbl_no_data;
    RecyclerView rv_audios_list;

    AudioListAdapter audios_adapter;
    AdRequest banner_adRequest;

    RelativeLayout rel_ad_layout;

    /**
     * Replaced wholesale in the background task by the list listAllAudio returns; the handler
     * reads it only after message 0 arrives.
     */
    ArrayList<AudiosData> audios_array = new ArrayList<>();

    @SuppressLint("HandlerLeak")
    private final Handler data_handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    // An empty result still arrives as message 0 and lands in the else branch,
                    // which shows the no-data label.
                    if (audios_array.size() > 0) {
                        lbl_no_data.setVisibility(View.GONE);
                        rv_audios_list.setVisibility(View.VISIBLE);
                        audios_adapter = new AudioListAdapter(AudioListActivity.this, audios_array) {
                            @Override
                            public void onAudioClickItem(int position, View view) {
                                // Only taps on the row's main layout count as a pick; other views
                                // passed to the callback are ignored.
                                if (view.getId() == R.id.row_audio_rel_main) {
                                    AppConstants.selected_audio_path = audio_array.get(position).audio_path;
                                    AppConstants.selected_audio_duration = audio_array.get(position).audio_duration;
                                    Intent intent = new Intent();
                                    // The result Intent carries no extras; the selection travels
                                    // through the static AppConstants fields set just above.
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        };
                        rv_audios_list.setAdapter(audios_adapter);

                    } else {
                        rv_audios_list.setVisibility(View.GONE);
                        lbl_no_data.setVisibility(View.VISIBLE);
                    }
                    HideLottieAnimView();
                    break;

                case 99:
                    lbl_no_data.setVisibility(View.VISIBLE);
                    rv_audios_list.setVisibility(View.GONE);
                    HideLottieAnimView();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.overridePendingTransitionEnter(this);
        SetView();
    }

    private void SetView() {
        setContentView(R.layout.activity_audio_list);
        audio_list_activity = this;
        lottie_anim_view = findViewById(R.id.lottie_animation_view);
        // The animation and the empty label both start hidden; the task's onPreExecute then shows
        // the animation.
        lottie_anim_view.setVisibility(View.GONE);
        lbl_no_data = findViewById(R.id.audios_lbl_no_data);
        lbl_no_data.setVisibility(View.GONE);
        setUpActionBar();
        rv_audios_list = findViewById(R.id.audios_rv_data);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_audios_list.setLayoutManager(linearLayoutManager);
        // Runs the load once per onCreate, so a recreated activity repeats the whole query.
        AsyncTaskRunner audios_runner = new AsyncTaskRunner();
        audios_runner.execute();
    }

    private class AsyncTaskRunner extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            ShowLottieAnimView();
            rv_audios_list.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground(final Void... filename) {
            try {
                // Clearing first empties the current list object before it is swapped for the new
                // one from listAllAudio.
                audios_array.clear();
                audios_array = listAllAudio(AudioListActivity.this);
                // Sent only after the full list is built; any exception in the query, including
                // one from a null cursor, leads to message 99 instead.
                data_handler.sendMessage(data_handler.obtainMessage(0));
            } catch (Exception e) {
                e.printStackTrace();
                data_handler.sendMessage(data_handler.obtainMessage(99));
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // The handler also hides the animation, so it ends hidden whichever of these two
            // main-thread callbacks runs last.
            HideLottieAnimView();
        }
    }

    private ArrayList<AudiosData> listAllAudio(Context context) {
        String[] projection = null;
        // A null projection returns every column; rows come back sorted by title in descending
        // order.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, "title DESC");
        ArrayList<AudiosData> audios_array_temp = new ArrayList<>();
        audios_array_temp.clear();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            long audio_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            // The duration is read for every row before the extension check, so non-MP3 rows are
            // probed too and then dropped.
            int audioFileDuration = (int) AppConstants.getDuration(AudioListActivity.this, Uri.parse(path));
            String extension_file = AppConstants.substringAfterLast(path, ".");
            // The text after the last dot is compared ignoring case, so a path ending in .MP3 is
            // kept just like .mp3; every other format is skipped.
            if (extension_file.equalsIgnoreCase("mp3")) {
                AudiosData audiosData = new AudiosData();
                audiosData.audio_id = audio_id;
                audiosData.audio_title = title;
                audiosData.audio_duration = audioFileDuration;
                audiosData.audio_path = path;
                audios_array_temp.add(audiosData);
            }
        }
        cursor.close();
        return audios_array_temp;
    }

    private void ShowLottieAnimView() {
        if (lottie_anim_view != null) {
            lottie_anim_view.setVisibility(View.VISIBLE);
        }
    }

    private void HideLottieAnimView() {
        if (lottie_anim_view != null) {
            lottie_anim_view.setVisibility(View.GONE);
        }
    }

    private void setUpActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        // The title goes into the custom TextView, and the stock action bar title is turned off
        // below so it is not shown twice.
        toolbar_title.setText(getResources().getString(R.string.lbl_header_all_music));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in setUpActionBar behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Checked on each resume, so changes in the stored flags or in network state since the
            // last visit are picked up.
            AdMobConsent();
        } catch (Exception e) {
            String error = e.toString();
        }
    }

    private void AdMobConsent() {
        // Checks run in order: the REMOVE_ADS flag, then connectivity, then, for EEA users,
        // whether consent was already stored; a failing check hides the ad area, while missing EEA
        // consent starts the consent flow instead of loading an ad.
        boolean is_pro = FastSave.getInstance().getBoolean("REMOVE_ADS", false);
        if (!is_pro) {
            boolean is_online = EUGeneralClass.isOnline(this);
            if (is_online) {
                boolean is_eea_user = FastSave.getInstance().getBoolean("EEA_USER", false);
                if (is_eea_user) {
                    boolean is_data_available = FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false);
                    if (is_data_available) {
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
        // Ads load only when this flag is true; otherwise the ad area is hidden just as for pro
        // users.
        boolean is_google_play_store_user = FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false);
        if (is_google_play_store_user) {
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
        Bundle bundle = new Bundle();
        // The npa=1 extra, which asks AdMob for non-personalized ads, is attached only when
        // SHOW_NON_PERSONALIZE_ADS is set.
        bundle.putString("npa", "1");
        boolean is_non_personalize_ad = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false);
        if (is_non_personalize_ad) {
            banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();
        } else {
            banner_adRequest = new AdRequest.Builder().build();
        }
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.VISIBLE);
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(getAdSize());
        mAdView.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        mAdView.loadAd(banner_adRequest);
        // The banner of an earlier resume is replaced, not stacked.
        rel_ad_layout.removeAllViews();
        rel_ad_layout.addView(mAdView);
    }

    private AdSize getAdSize() {
        // From API 30 the width comes from the configuration in dp; below that, pixels are divided
        // by density, so 1080 px at density 2.625 gives 411 dp after truncation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, getResources().getConfiguration().screenWidthDp);
        } else {
            Display display = this.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            int adWidth = (int) (widthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BackScreen();
    }
    private void BackScreen() {
        // Sets the shared is_show_open_ad flag before closing; the exit transition is applied
        // right after finish.
        EUGeneralHelper.is_show_open_ad = true;
        finish();
        AppConstants.overridePendingTransitionExit(this);
    }
}
