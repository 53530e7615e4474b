package mobi.drasanor.screenrecord.videoeditor.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.appizona.yehiahd.fastsave.FastSave;
import com.bumptech.glide.Glide;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** Job 16: the ad flag chain, the EEA consent question and back, on the screens of the lists and previews. */
@RunWith(RobolectricTestRunner.class)
public class AdsConsentTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** The screens as the program opens them. */
    private List<Intent> screens() {
        String clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4").getPath();
        return List.of(new Intent(app, RecordedVideosActivity.class), new Intent(app, CapturedPhotosActivity.class),
                new Intent(app, ShowPhotoActivity.class), new Intent(app, EditorToolsActivity.class),
                new Intent(app, VideoPreviewActivity.class).putExtra(AppConstants.KEY_VIDEO_PATH, clip));
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void save(String key, boolean value) {
        FastSave.getInstance().saveBoolean(key, value);
    }

    /** The newest banner in the screen's ad area, or null. */
    private static AdView banner(Activity activity) {
        ViewGroup area = activity.findViewById(R.id.ad_layout);
        AdView found = null;
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i) instanceof AdView) {
                found = (AdView) area.getChildAt(i);
            }
        }
        return found;
    }

    /** The npa extras a request of the screen carries (field by the name the screen gives it). */
    private static Bundle npa(Activity activity, String field) throws Exception {
        Field request = activity.getClass().getDeclaredField(field);
        request.setAccessible(true);
        return ((AdRequest) request.get(activity)).getNetworkExtrasBundle(AdMobAdapter.class);
    }

    private static boolean shown(Activity activity) {
        return activity.findViewById(R.id.ad_layout).isShown() && banner(activity) != null;
    }

    // Job 16: each screen shows the banner for store users only, and hides it offline or with REMOVE_ADS.
    @Test
    public void bannerShownForStoreUsersAndHiddenOfflineOrWithRemoveAds() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        for (Intent screen : screens()) {
            String name = screen.getComponent().getShortClassName();
            save("GOOGLE_PLAY_STORE_USER_ONLY", false);
            assertFalse(name, shown(open(screen).get()));

            save("GOOGLE_PLAY_STORE_USER_ONLY", true);
            Activity activity = open(screen).get();
            assertTrue(name, shown(activity));
            assertNull(name, npa(activity, "banner_adRequest"));

            shadowOf(connectivity).setActiveNetworkInfo(null);
            assertFalse(name, shown(open(screen).get()));
            shadowOf(connectivity).setActiveNetworkInfo(network);

            save("REMOVE_ADS", true);
            assertFalse(name, shown(open(screen).get()));
            save("REMOVE_ADS", false);
        }
    }

    // At start the store flag follows the installer and the EEA flag the country: a Play install shows the banner,
    // in Germany after the consent question.
    @Test
    public void startSetsTheFlagsFromTheInstallerAndTheCountry() throws Exception {
        Intent screen = screens().get(0);
        assertFalse(shown(open(screen).get()));

        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        ((ScreenRecorderApp) app).onCreate();
        assertTrue(shown(open(screen).get()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Locale.setDefault(Locale.GERMANY);
        ((ScreenRecorderApp) app).onCreate();
        assertNull(banner(open(screen).get()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // An EEA user without consent is asked first; the choice is stored and decides the npa extra of the next requests.
    @Test
    public void eeaConsentChoiceIsStoredAndDecidesTheNpaExtra() throws Exception {
        save("GOOGLE_PLAY_STORE_USER_ONLY", true);
        save("EEA_USER", true);
        for (Intent screen : screens()) {
            String name = screen.getComponent().getShortClassName();
            save("ADS_CONSENT_SET", false);
            ActivityController<? extends Activity> controller = open(screen);
            assertNull(name, banner(controller.get()));
            AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(name, consent.isShowing());
            consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(name, consent.isShowing());
            assertTrue(FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false));
            assertTrue(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false));

            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(name, shown(controller.get()));
            assertEquals(name, "1", npa(controller.get(), "banner_adRequest").getString("npa"));
        }
        assertEquals("1", npa(open(screens().get(0)).get(), "interstitial_adRequest").getString("npa"));

        save("ADS_CONSENT_SET", false);
        ActivityController<? extends Activity> controller = open(screens().get(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false));
        assertFalse(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", true));
        controller.pause().resume();
        assertTrue(shown(controller.get()));
        assertNull(npa(controller.get(), "banner_adRequest"));
    }

    // Back (the toolbar's up arrow) with no interstitial loaded closes the lists; no main code sets REMOVE_ADS.
    @Test
    public void backWithoutLoadedInterstitialClosesTheScreen() throws Exception {
        save("GOOGLE_PLAY_STORE_USER_ONLY", true);
        for (Intent screen : screens().subList(0, 2)) {
            Activity activity = open(screen).get();
            EUGeneralHelper.is_show_open_ad = false;
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(activity.isFinishing());
            assertTrue(EUGeneralHelper.is_show_open_ad);
        }

        try (Stream<Path> files = Stream.concat(Files.walk(Paths.get("src/main/java")), Files.walk(Paths.get("stubs")))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                assertFalse(file.toString(), Files.readString(file).replaceAll("\\s", "").contains("saveBoolean(\"REMOVE_ADS\""));
            }
        }
    }
}
