/*
 * Shows the images saved in the app's screenshot folder under DCIM as a two-column grid, newest
 * first, and lets the user view, share or delete each one. Every onResume rescans the folder
 * through an AppBgTask that fills a new list and then posts it with message 0 (build the grid
 * over that list, kept as array_photos) or 99 (show the empty label) to data_handler on the main
 * looper. A tap stores the chosen path in AppConstants.selected_photo_path, which the view, share
 * and delete actions then read. Ads follow stored flags: onResume may load a banner and an interstitial, and back
 * navigation may show that interstitial before BackScreen finishes the activity.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import mobi.drasanor.screenrecord.videoeditor.rs.adapters.CapturedPhotosAdapter;
import mobi.drasanor.screenrecord.videoeditor.rs.classes.CapturedPhotosData;

public class CapturedPhotosActivity extends AppCompatActivity {
    //region ***** Variables *****
    public static Activity captured_photos_activity;
    LottieAnimationView lottie_anim_view;
    TextView txt_no_data;
    RecyclerView rv_photos;
    CapturedPhotosAdapter photos_adapter;
    private ArrayList<CapturedPhotosData> array_photos = new ArrayList<>();
    /**
     * Folder that GetAllPhotos scans; it is built once in SetView, so it must be set before the
     * first onResume.
     */
    File save_camera_folder_file;
    /**
     * Formats a capture time as abbreviated month, day and 12-hour time with an AM/PM marker.
     * Being static, one instance serves every instance of this activity.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, hh:mm aaa");

    private Handler data_handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 carries the scanned list (it may still be empty if no names qualified);
            // 99 means no folder, no files, or a failure during the scan.
            switch (msg.what) {
                case 0:
                    array_photos = (ArrayList<CapturedPhotosData>) msg.obj;
                    txt_no_data.setVisibility(View.GONE);
                    rv_photos.setVisibility(View.VISIBLE);
                    GridLayoutManager grid_layout = new GridLayoutManager(CapturedPhotosActivity.this, 2);
                    rv_photos.setHasFixedSize(true);
                    rv_photos.setLayoutManager(grid_layout);
                    // A new adapter is built on every scan (each resume and after a delete) over
                    // that scan's list, replacing the previous one.
                    photos_adapter = new CapturedPhotosAdapter(CapturedPhotosActivity.this, array_photos) {
                        @Override
                        public void onPhotosClickItem(int position, View v) {
                            // The row body opens the photo screen directly; the menu icon opens
                            // view, share and delete options for the same path.
                            if (v.getId() == R.id.row_photos_rel_main) {
                                // The path must be stored before ShowPhotoScreen or ShowPopUpMenu,
                                // because those actions read only this static field and never take
                                // the position.
                                AppConstants.selected_photo_path = array_photos.get(position).photo_path.trim();
                                ShowPhotoScreen();
                            }

                            if (v.getId() == R.id.row_photos_rel_menu) {
                                AppConstants.selected_photo_path = array_photos.get(position).photo_path.trim();
                                ShowPopUpMenu(v);
                            }
                        }
                    };
                    rv_photos.setAdapter(photos_adapter);
                    HideLottieAnimView();
                    break;

                case 99:
                    txt_no_data.setVisibility(View.VISIBLE);
                    rv_photos.setVisibility(View.GONE);
                    HideLottieAnimView();
                    break;
            }
        }
    };
    //endregion

    //region ***** OnCreate *****
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Runs the custom enter transition before any views are set.
            AppConstants.overridePendingTransitionEnter(this);
            SetView();
        } catch (Exception e) {
            e.toString();
        }
    }
    //endregion

    //region ***** SetView *****
    private void SetView() {
        setContentView(R.layout.activity_captured_photos);
        // Keeps a static reference to this instance so other code can reach the activity.
        captured_photos_activity = this;
        EUGeneralHelper.is_show_open_ad = true;
        // Must run after setContentView, because it looks up the toolbar views in this layout.
        setUpActionBar();

        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + AppConstants.APP_FOLDER_NAME + File.separator + AppConstants.SCREENSHOT_FOLDER_NAME;
        save_camera_folder_file = new File(path);

        lottie_anim_view = findViewById(R.id.lottie_animation_view);
        // The loading animation and empty label start hidden; the scan result decides which of
        // them, or the grid, is shown.
        lottie_anim_view.setVisibility(View.GONE);
        txt_no_data = findViewById(R.id.photos_lbl_no_data);
        txt_no_data.setVisibility(View.GONE);
        rv_photos = findViewById(R.id.photos_rv_data);
    }
    //endregion

    //region ***** Get All Photos *****
    private void GetAllPhotos() {
        try {
            AppBgTask photos_task = new AppBgTask(CapturedPhotosActivity.this) {
                @Override
                public void onPreExecute() {
                    ShowLottieAnimView();
                }

                @Override
                public void doInBackground() {
                    try {
                        // Each scan fills a list of its own, handed to the main thread with
                        // message 0, so the grid's list is never changed while it is read and
                        // overlapping scans do not mix their entries.
                        ArrayList<CapturedPhotosData> scanned_photos = new ArrayList<>();

                        File[] photos = save_camera_folder_file.listFiles();
                        // listFiles returns null when the folder is missing or cannot be read,
                        // which posts 99 the same way as an empty folder.
                        if (photos != null) {
                            if (photos.length > 0) {
                                // Newest first
                                Arrays.sort(photos, new Comparator<File>() {
                                    // Sorts by last-modified time, descending: times of 2000 and
                                    // 1000 ms give -1, so the 2000 ms file comes first.
                                    public int compare(File o1, File o2) {
                                        if (o1.lastModified() > o2.lastModified()) {
                                            return -1;
                                        } else if (o1.lastModified() < o2.lastModified()) {
                                            return 1;
                                        } else {
                                            return 0;
                                        }
                                    }
                                });

                                for (int i = 0; i < photos.length; i++) {
                                    String photo_name = photos[i].getName().trim();
                                    String photo_path = photos[i].getAbsolutePath().trim();

                                    // File names are the capture time in milliseconds
                                    if (Character.isDigit(photo_name.charAt(0))) {
                                        // Takes the text before the last dot, such as "1234" from
                                        // "1234.png". A name with no dot, or a prefix that is not
                                        // a number, throws; the catch below then posts 99 and the
                                        // whole list goes unshown.
                                        String modifiedTime = photo_name.substring(0, photos[i].getName().lastIndexOf("."));

                                        // Reads the prefix as epoch milliseconds, so "1234"
                                        // becomes a Date 1234 ms after the epoch, which is then
                                        // formatted by sdf.
                                        Date date_value = new Date(Long.parseLong(modifiedTime));
                                        String date_time_value = sdf.format(date_value);

                                        CapturedPhotosData data = new CapturedPhotosData();
                                        data.photo_name = photo_name;
                                        data.photo_path = photo_path;
                                        data.date_time = date_time_value;
                                        scanned_photos.add(data);
                                    }
                                }

                                // Results go through data_handler so that the adapter and views
                                // are built on the main looper.
                                data_handler.sendMessage(data_handler.obtainMessage(0, scanned_photos));
                            } else {
                                data_handler.sendMessage(data_handler.obtainMessage(99));
                            }
                        } else {
                            data_handler.sendMessage(data_handler.obtainMessage(99));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        data_handler.sendMessage(data_handler.obtainMessage(99));
                    }
                }

                @Override
                public void onPostExecute() {

                }
            };
            // Starts the task; onPreExecute shows the loading animation and the handler hides it
            // again for both outcomes.
            photos_task.execute();
        } catch (Exception e) {
            e.toString();
            // If the task cannot be created or started, no message arrives, so the animation is
            // hidden here instead.
            HideLottieAnimView();
        }
    }
    //endregion

    //region ***** ShowLottieAnimView *****
    private void ShowLottieAnimView() {
        if (lottie_anim_view != null) {
            lottie_anim_view.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region ***** HideLottieAnimView *****
    private void HideLottieAnimView() {
        if (lottie_anim_view != null) {
            lottie_anim_view.setVisibility(View.GONE);
        }
    }
    //endregion

    //region ***** Show PopUp Menu *****
    private void ShowPopUpMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Each action uses the path that was stored when the menu icon was tapped;
                // returning false for other items leaves them unhandled.
                switch (item.getItemId()) {
                    case R.id.popup_image_item_view:
                        ShowPhotoScreen();
                        return true;

                    case R.id.popup_image_item_share:
                        ShareImageProcess();
                        return true;

                    case R.id.popup_image_item_delete:
                        ConformDeleteDialog();
                        return true;

                    default:
                        return false;
                }
            }
        });

        popupMenu.inflate(R.menu.popup_image_menu);
        popupMenu.show();
    }
    //endregion

    //region ***** Share Image *****
    private void ShareImageProcess() {
        try {
            File file_new = new File(AppConstants.selected_photo_path.trim());
            // The authority must match the FileProvider declared for the app, and the file must
            // lie under its configured paths. Otherwise getUriForFile throws and the catch below
            // ends the share silently.
            Uri image_uri = FileProvider.getUriForFile(getApplicationContext(), "mobi.drasanor.screenrecord.videoeditor.rs.fileprovider", file_new);

            Intent intent_share = new Intent();
            intent_share.setAction(Intent.ACTION_SEND);
            intent_share.setDataAndType(image_uri, "image/*");
            intent_share.putExtra(Intent.EXTRA_STREAM, image_uri);
            // Grants the chosen receiving app access to the content URI, which it could not open
            // otherwise.
            intent_share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(Intent.createChooser(intent_share, getString(R.string.share_using)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region ***** ConformDialog *****
    private void ConformDeleteDialog() {
        final Dialog conform_dialog = new Dialog(this, R.style.TransparentBackground);
        conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Uses the dialog_rate layout, so the header, message and button texts are all overwritten
        // below for the delete prompt.
        conform_dialog.setContentView(R.layout.dialog_rate);

        Button btn_yes = conform_dialog.findViewById(R.id.dialog_conform_btn_yes);
        Button btn_no = conform_dialog.findViewById(R.id.dialog_conform_btn_no);
        TextView txt_header = conform_dialog.findViewById(R.id.dialog_conform_txt_header);
        TextView txt_message = conform_dialog.findViewById(R.id.dialog_conform_txt_message);
        txt_header.setText("Delete");
        txt_message.setText("Are you sure you want to delete this image?");

        btn_yes.setText("Delete");
        btn_no.setText("Cancel");

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    File file = new File(AppConstants.selected_photo_path.trim());
                    if (file.exists()) {
                        // The grid is rescanned only when the file existed; the result of delete
                        // is ignored, so a failed delete still triggers a rescan that lists the
                        // file again.
                        file.delete();
                        GetAllPhotos();
                    }

                    // Sets the open-ad flag back to true after confirming, whether or not a file
                    // was removed.
                    EUGeneralHelper.is_show_open_ad = true;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                // The dialog is dismissed in every case, even when the file was already gone.
                conform_dialog.dismiss();
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conform_dialog.dismiss();
            }
        });

        conform_dialog.show();
    }
    //endregion

    //region ***** ShowPhotoScreen *****
    private void ShowPhotoScreen() {
        // Passes no extras; the photo to show is the one stored in
        // AppConstants.selected_photo_path before this call.
        Intent intent_show_photo = new Intent(CapturedPhotosActivity.this, ShowPhotoActivity.class);
        startActivity(intent_show_photo);
    }
    //endregion

    //region ***** setUpActionBar *****
    private void setUpActionBar() {
        Toolbar toolBar = findViewById(R.id.toolbar_actionbar);
        TextView txt_toolbar_title = findViewById(R.id.toolbar_title);
        txt_toolbar_title.setText(getResources().getString(R.string.lbl_header_capture_photos));
        setSupportActionBar(toolBar);

        final ActionBar ab = getSupportActionBar();
        // The default title is hidden because the custom toolbar_title TextView carries the
        // header; the up arrow is handled in onOptionsItemSelected.
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
    }
    //endregion

    //region ***** OnCreateOptionsMenu *****
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    //endregion

    //region ***** OnOptionsItemSelected *****
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow goes through onBackPressed, so it follows the same interstitial
        // logic as the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region ***** onResume *****
    @Override
    public void onResume() {
        try {
            super.onResume();
            // The list is rescanned on every resume, which picks up captures or deletions made on
            // other screens; ads are then set up again.
            GetAllPhotos();
            AdMobConsent();
        } catch (Exception e) {
            e.toString();
        }
    }
    //endregion

    //region ***** AdMobConsent *****
    private void AdMobConsent() {
        // Decision chain: ads removed or offline hides the ad area. EEA users load ads only once
        // ADS_CONSENT_SET is true and otherwise go through DoConsentProcess with nothing loaded
        // here. For example, online, EEA_USER true and ADS_CONSENT_SET false runs the consent
        // process only.
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
            if (EUGeneralClass.isOnline(CapturedPhotosActivity.this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER", false)) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)) {
                        AdsProcess();
                    } else {
                        EUGeneralClass.DoConsentProcess(this, CapturedPhotosActivity.this);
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
    //endregion

    //region ***** AdsProcess *****
    private void AdsProcess() {
        // Both ad types load only when GOOGLE_PLAY_STORE_USER_ONLY is true; otherwise the ad area
        // is hidden.
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {
            LoadAdMobBannerAd();
            LoadAdMobInterstitialAd();
        } else {
            HideViews();
        }
    }
    //endregion

    //region ***** HideViews *****
    private void HideViews() {
        // Looks up the container here because this path can run before LoadAdMobBannerAd has ever
        // assigned rel_ad_layout.
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }
    //endregion

    // Ads Tag

    //region ***** LoadAdMobBannerAd *****
    RelativeLayout rel_ad_layout;
    AdRequest banner_adRequest;

    private void LoadAdMobBannerAd() {
        Bundle extras = new Bundle();
        // The npa extra, value "1", asks AdMob for non-personalized ads; it is attached only when
        // SHOW_NON_PERSONALIZE_ADS is set.
        extras.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            banner_adRequest = new AdRequest.Builder().build();
        }
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.VISIBLE);

        // The AdView is created in code with its size and unit id set before loadAd, then placed
        // in the ad container.
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(getAdSize());
        mAdView.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        mAdView.loadAd(banner_adRequest);
        // The banner of an earlier resume is replaced, not stacked.
        rel_ad_layout.removeAllViews();
        rel_ad_layout.addView(mAdView);
    }
    //endregion

    //region ***** getAdSize *****
    private AdSize getAdSize() {
        // The ad width in dp is the full screen width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, the width in dp comes straight from the configuration. Below
            // that, it is derived from display metrics: 1080 px at density 2.625 gives (int)
            // 411.43, that is 411 dp.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, getResources().getConfiguration().screenWidthDp);
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density = outMetrics.density;
            float adWidthPixels = outMetrics.widthPixels;

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidthPixels / density));
        }
    }
    //endregion

    //region ***** LoadAdMobInterstitialAd *****
    InterstitialAd ad_mob_interstitial;
    AdRequest interstitial_adRequest;

    private void LoadAdMobInterstitialAd() {
        try {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            // Uses the same non-personalized rule as the banner request.
            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
                interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            } else {
                interstitial_adRequest = new AdRequest.Builder().build();
            }

            InterstitialAd.load(this, EUGeneralHelper.ad_mob_interstitial_ad_id, interstitial_adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // The loaded ad is kept until it is shown; a failure clears it, so
                            // ShowAdMobInterstitialAd falls back to BackScreen.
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
    //endregion

    //region ***** onBackPressed *****
    @Override
    public void onBackPressed() {
        // The ad flags choose between showing the interstitial and calling BackScreen directly;
        // BackScreen finishes the activity, after the ad when one shows.
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {
            if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
                ShowAdMobInterstitialAd();
            } else {
                BackScreen();
            }
        } else {
            BackScreen();
        }
    }
    //endregion

    //region ***** ShowAdMobInterstitialAd *****
    private void ShowAdMobInterstitialAd() {
        // A null reference means no ad loaded, or the loaded ad was already shown, so the screen
        // simply closes.
        if (ad_mob_interstitial != null) {
            // Shows the ad only while the app process is at least STARTED, that is, visible;
            // otherwise it finishes without the ad.
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                DisplayInterstitialAd();
            } else {
                BackScreen();
            }
        } else {
            BackScreen();
        }
    }
    //endregion

    //region ***** DisplayInterstitialAd *****
    private void DisplayInterstitialAd() {
        // DisplayInterstitialAd is reached only from ShowAdMobInterstitialAd after its null check,
        // so show below has a loaded ad.
        if (ad_mob_interstitial != null) {
            ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The screen closes only after the user dismisses the ad.
                    BackScreen();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // An ad that cannot be shown does not hold the user here.
                    BackScreen();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Cleared once shown, so the same ad object is never shown twice.
                    ad_mob_interstitial = null;
                }
            });
        }

        ad_mob_interstitial.show(this);
        // Set to false while the interstitial is on screen; BackScreen sets it back to true when
        // the ad is dismissed.
        EUGeneralHelper.is_show_open_ad = false;
    }
    //endregion

    //region ***** BackScreen *****
    private void BackScreen() {
        // Restores the open-ad flag before finishing and plays the custom exit transition after
        // finish.
        EUGeneralHelper.is_show_open_ad = true;
        finish();
        AppConstants.overridePendingTransitionExit(this);
    }
    //endregion
}
