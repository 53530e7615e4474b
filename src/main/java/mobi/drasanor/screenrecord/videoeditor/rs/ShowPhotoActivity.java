/*
 * Shows one saved screenshot, whose path is read from AppConstants.selected_photo_path, and lets
 * the user share it through a FileProvider content URI or delete it after a confirmation dialog.
 * onCreate builds the layout, toolbar and click handlers once. onResume reruns the ad decision
 * every time the screen comes back to the foreground, and it either fills the ad_layout container
 * with an adaptive AdMob banner or hides it. Every exit passes through onBackPressed and
 * BackScreen, which set EUGeneralHelper.is_show_open_ad before finishing.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.appizona.yehiahd.fastsave.FastSave;
import com.bumptech.glide.Glide;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class ShowPhotoActivity extends AppCompatActivity {

    /**
     * Static reference assigned in SetView; it points at the most recently created instance of
     * this screen until another one replaces it.
     */
    public static Activity show_photo_activity;
    Animation push_animation;
    ImageView img_photo;
    RelativeLayout rel_share, rel_delete;
    String image_path;
    AdRequest banner_adRequest;
    RelativeLayout rel_ad_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry transition is requested right after super.onCreate, before any content view
        // exists.
        AppConstants.overridePendingTransitionEnter(ShowPhotoActivity.this);
        SetView();
    }

    private void SetView() {
        setContentView(R.layout.activity_show_image);
        show_photo_activity=ShowPhotoActivity.this;

        push_animation= AnimationUtils.loadAnimation(this,R.anim.view_push);
        setUpActionBar();
        img_photo=findViewById(R.id.show_photo_img_image);
        rel_share=findViewById(R.id.show_photo_rel_share);
        rel_delete=findViewById(R.id.show_photo_rel_delete);
        // DisplayPhoto must run after img_photo is found, because Glide loads into that view.
        DisplayPhoto();

        rel_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareImageProcess();
            }
        });
        rel_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConformDeleteDialog();
            }
        });
    }

    private void DisplayPhoto(){
        try {
            // If selected_photo_path is null, trim throws NullPointerException, the catch logs it
            // and the image view stays empty. The share and delete handlers read the static path
            // again rather than image_path.
            image_path = AppConstants.selected_photo_path.trim();

            Glide.with(ShowPhotoActivity.this)
                    .load("file:///"+image_path)
                    .into(img_photo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpActionBar() {

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        TextView tv= findViewById(R.id.toolbar_title);
        tv.setText(getResources().getString(R.string.lbl_header_photo_preview));
        setSupportActionBar(toolbar);
        ActionBar actionBar= getSupportActionBar();
        // The built-in title is hidden because toolbar_title already shows the header text. The up
        // arrow enabled next is handled in onOptionsItemSelected.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // Up navigation ( Back Button pressed from toolbar_actionbar )
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar arrow arrives as android.R.id.home and is routed to onBackPressed, so it
        // exits the same way as the system back key.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void ConformDeleteDialog(){
        // The dialog borrows the dialog_rate layout and overwrites its header, message and button
        // texts below. That layout must contain the dialog_conform ids, or findViewById returns
        // null and setText throws.
        final Dialog conform_dialog = new Dialog(ShowPhotoActivity.this,R.style.TransparentBackground);
        conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        conform_dialog.setContentView(R.layout.dialog_rate);

        Button btn_yes= conform_dialog.findViewById(R.id.dialog_conform_btn_yes);
        Button btn_no= conform_dialog.findViewById(R.id.dialog_conform_btn_no);
        TextView tv_header = conform_dialog.findViewById(R.id.dialog_conform_txt_header);
        TextView tv_msg= conform_dialog.findViewById(R.id.dialog_conform_txt_message);

        tv_header.setText("Delete");
        tv_msg.setText("Are you sure you want to delete this image?");
        btn_yes.setText("Delete");
        btn_no.setText("Cancel");

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    File file=new File(AppConstants.selected_photo_path.trim());
                    // The screen closes only when the file exists; for a missing file just the
                    // dialog is dismissed. onBackPressed runs whatever delete() returns.
                    if (file.exists()) {
                        file.delete();
                        onBackPressed();
                    }
                    // The open-ad flag is set on both branches, whether or not a file was deleted.
                    EUGeneralHelper.is_show_open_ad=true;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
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

    private void ShareImageProcess() {
        try {
            File fileImage = new File(AppConstants.selected_photo_path.trim());

            // getUriForFile turns the file into a content URI under this authority, so the
            // receiving app can read it without file-system access. It throws
            // IllegalArgumentException for a file outside the provider's configured paths, and the
            // catch below logs that.
            Uri uriImage= FileProvider.getUriForFile(getApplicationContext(),"mobi.drasanor.screenrecord.videoeditor.rs.fileprovider",fileImage);

            Intent share_image_intent = new Intent();
            share_image_intent.setAction(Intent.ACTION_SEND);
            share_image_intent.setDataAndType(uriImage, "image/*");
            share_image_intent.putExtra(Intent.EXTRA_STREAM,uriImage);
            // The grant flags let whichever app the user picks in the chooser open the URI.
            share_image_intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(Intent.createChooser(share_image_intent,  getString(R.string.share_using)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        try{
            // super.onResume sits inside the try, so an exception from it or from the ad logic is
            // swallowed here.
            super.onResume();
            AdMobConsent();
        }catch(Exception e){
            e.toString();
        }
    }

    private void AdMobConsent(){
        // The checks run in this order: removed ads or no network hides the banner. An EEA user
        // without stored consent goes to the consent flow instead of loading. Everyone else
        // continues to AdsProcess.
        if(!FastSave.getInstance().getBoolean("REMOVE_ADS",false)){
            if(EUGeneralClass.isOnline(ShowPhotoActivity.this)){
                if(FastSave.getInstance().getBoolean("EEA_USER", false)){
                    if(FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)){
                        AdsProcess();
                    }else{
                        EUGeneralClass.DoConsentProcess(this,ShowPhotoActivity.this);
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
        // The banner loads only when GOOGLE_PLAY_STORE_USER_ONLY is true; with the default of
        // false the container is hidden.
        if(FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY",false)){
            LoadAdMobBannerAd();
        }else{
            HideViews();
        }
    }

    private void HideViews(){
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }

    private void LoadAdMobBannerAd(){
        Bundle extras = new Bundle();
        // "npa" set to "1" is the AdMob extra that asks for non-personalized ads. The bundle is
        // always built but is attached only when SHOW_NON_PERSONALIZE_ADS is true.
        extras.putString("npa", "1");
        if(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS",false)){
            banner_adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }else{
            banner_adRequest = new AdRequest.Builder()
                    .build();
        }
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.VISIBLE);

        // The AdView is created in code because its adaptive size is known only at runtime. The
        // size and unit id have to be set before loadAd.
        AdView adView = new AdView(ShowPhotoActivity.this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        adView.loadAd(banner_adRequest);
        // The banner of an earlier resume is replaced, not stacked.
        rel_ad_layout.removeAllViews();
        rel_ad_layout.addView(adView);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30, the configuration's screenWidthDp already gives the width in dp.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ShowPhotoActivity.this,getResources().getConfiguration().screenWidthDp);
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            // Older versions convert physical pixels to dp by dividing by density. For example,
            // 1080 px at density 2.75 gives 392.7, truncated to 392 dp, which becomes the banner
            // width.
            int adWidth = (int) (widthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ShowPhotoActivity.this, adWidth);
        }
    }

    @Override
    public void onBackPressed() {
        // BackScreen runs after super.onBackPressed, so the system back key, the toolbar arrow and
        // a successful delete all set the open-ad flag and request the exit transition.
        super.onBackPressed();
        BackScreen();
    }
    private void BackScreen(){
        EUGeneralHelper.is_show_open_ad=true;
        finish();
        AppConstants.overridePendingTransitionExit(ShowPhotoActivity.this);
    }
}
