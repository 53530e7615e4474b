/*
 * Robolectric tests that open the list, photo, editor, preview and audio screens under various ad
 * flags and check the banner, the consent dialog, the npa extra and the back button. open() runs a
 * screen through its lifecycle and then drains the main looper. banner(), npa() and shown() then
 * read the result out of the live activity. Flags go straight into FastSave and stay there within
 * a test until a later save changes them. Each loop therefore puts back what it changed, such as
 * REMOVE_ADS or the network, before the next screen opens.
 */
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
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.appizona.yehiahd.fastsave.FastSave;
import com.bumptech.glide.Glide;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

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

    /**
     * The application builds the intents, reaches the system services and is cast to
     * ScreenRecorderApp to rerun its onCreate.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Glide keeps a process-wide instance, so it is torn down after each test and the next
        // test's screens start a fresh one.
        Glide.tearDown();
    }

    /** The screens as the program opens them. */
    private List<Intent> screens() {
        // The preview screen gets a path under the public Movies folder; the test never creates
        // the file.
        String clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4").getPath();
        // The two lists come first because the back test takes subList(0, 2), and index 0 serves
        // as the default screen elsewhere.
        return List.of(new Intent(app, RecordedVideosActivity.class), new Intent(app, CapturedPhotosActivity.class),
                new Intent(app, ShowPhotoActivity.class), new Intent(app, EditorToolsActivity.class),
                new Intent(app, VideoPreviewActivity.class).putExtra(AppConstants.KEY_VIDEO_PATH, clip),
                new Intent(app, AudioListActivity.class));
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // setup() runs create, start, post-create and resume and makes the view visible. The
        // following idle runs work the screen posted, such as the consent dialog or an ad load.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void save(String key, boolean value) {
        // The screen opened next reads the value back through the same FastSave instance.
        FastSave.getInstance().saveBoolean(key, value);
    }

    /** The newest banner in the screen's ad area, or null. */
    private static AdView banner(Activity activity) {
        ViewGroup area = activity.findViewById(R.id.ad_layout);
        AdView found = null;
        // Every child is scanned and the last AdView is kept; a second banner is caught by the
        // child-count check, not here.
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i) instanceof AdView) {
                found = (AdView) area.getChildAt(i);
            }
        }
        return found;
    }

    /** The npa extras a request of the screen carries (field by the name the screen gives it). */
    private static Bundle npa(Activity activity, String field) throws Exception {
        // The field is looked up on the screen's own class, so a missing field throws
        // NoSuchFieldException. A null bundle means the request carries no AdMob extras.
        Field request = activity.getClass().getDeclaredField(field);
        request.setAccessible(true);
        return ((AdRequest) request.get(activity)).getNetworkExtrasBundle(AdMobAdapter.class);
    }

    /** A loaded interstitial as the ads SDK hands one over: shown, it stays up until the test dismisses it, or it fails to show. */
    static class LoadedAd extends InterstitialAd {
        /**
         * Picks which full-screen callback show() posts.
         */
        private final boolean fails;
        FullScreenContentCallback callback;
        boolean shown;

        LoadedAd(boolean fails) {
            this.fails = fails;
            // The app is in the foreground; the host starts no ProcessLifecycleOwnerInitializer to report it.
            ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).setCurrentState(Lifecycle.State.STARTED);
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            shown = true;
            // The callback is posted rather than called, so it runs only when the test idles the
            // main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (fails) {
                    callback.onAdFailedToShowFullScreenContent(new AdError(0, "not shown", "test"));
                } else {
                    callback.onAdShowedFullScreenContent();
                }
            });
        }
    }

    private static boolean shown(Activity activity) {
        // isShown() also checks every ancestor, so a banner inside a hidden area counts as not
        // shown.
        return activity.findViewById(R.id.ad_layout).isShown() && banner(activity) != null;
    }

    // Job 16: each screen shows the banner for store users only (one banner after a resume too), and hides it offline
    // or with REMOVE_ADS.
    @Test
    public void bannerShownForStoreUsersAndHiddenOfflineOrWithRemoveAds() throws Exception {
        // The current network is kept so it can be restored after the offline step.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        for (Intent screen : screens()) {
            String name = screen.getComponent().getShortClassName();
            // Without the store flag no banner appears, even online and without REMOVE_ADS.
            save("GOOGLE_PLAY_STORE_USER_ONLY", false);
            assertFalse(name, shown(open(screen).get()));

            save("GOOGLE_PLAY_STORE_USER_ONLY", true);
            ActivityController<? extends Activity> controller = open(screen);
            Activity activity = controller.get();
            assertTrue(name, shown(activity));
            // A null bundle means no npa extra, i.e. a personalised request for a user outside the
            // EEA.
            assertNull(name, npa(activity, "banner_adRequest"));
            controller.pause().resume();
            // After pause and resume the ad area must still hold exactly one child, so resuming
            // must not add a second banner.
            assertEquals(name, 1, ((ViewGroup) activity.findViewById(R.id.ad_layout)).getChildCount());

            // A null active network is read as offline.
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
        // Before the app's onCreate is rerun, the default flags give no banner.
        assertFalse(shown(open(screen).get()));

        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        ((ScreenRecorderApp) app).onCreate();
        assertTrue(shown(open(screen).get()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the default locale in Germany the country counts as EEA, so the dialog is shown and
        // no banner is added until it is answered.
        Locale.setDefault(Locale.GERMANY);
        ((ScreenRecorderApp) app).onCreate();
        assertNull(banner(open(screen).get()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // An EEA user without consent is asked first; the choice is stored and decides the npa extra of the next requests.
    @Test
    public void eeaConsentChoiceIsStoredAndDecidesTheNpaExtra() throws Exception {
        // Both flags are set directly, skipping installer and country detection.
        save("GOOGLE_PLAY_STORE_USER_ONLY", true);
        save("EEA_USER", true);
        for (Intent screen : screens()) {
            String name = screen.getComponent().getShortClassName();
            save("ADS_CONSENT_SET", false);
            ActivityController<? extends Activity> controller = open(screen);
            assertNull(name, banner(controller.get()));
            AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(name, consent.isShowing());
            // The negative button chooses non-personalised ads; both flags are then read with the
            // opposite default, so a key that was never saved fails.
            consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(name, consent.isShowing());
            assertTrue(FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false));
            assertTrue(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false));

            // Resuming loads the banner again with the stored choice, which puts npa "1" on the
            // request.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(name, shown(controller.get()));
            assertEquals(name, "1", npa(controller.get(), "banner_adRequest").getString("npa"));
        }
        // The interstitial request of the first list carries the same extra.
        assertEquals("1", npa(open(screens().get(0)).get(), "interstitial_adRequest").getString("npa"));

        save("ADS_CONSENT_SET", false);
        ActivityController<? extends Activity> controller = open(screens().get(0));
        // The positive button stores personalised ads; the next check reads with a default of
        // true, so only a saved false passes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false));
        assertFalse(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", true));
        controller.pause().resume();
        assertTrue(shown(controller.get()));
        // Personalised requests carry no npa bundle at all.
        assertNull(npa(controller.get(), "banner_adRequest"));
    }

    // Back (the toolbar's up arrow) closes the lists, with no interstitial loaded or after one; no main code sets
    // REMOVE_ADS.
    @Test
    public void backClosesTheScreenAfterAnyInterstitial() throws Exception {
        save("GOOGLE_PLAY_STORE_USER_ONLY", true);
        for (Intent screen : screens().subList(0, 2)) {
            Activity activity = open(screen).get();
            // The flag is cleared first, so the assertion proves that back itself sets it.
            EUGeneralHelper.is_show_open_ad = false;
            // android.R.id.home is the id the toolbar's up arrow sends as a menu item.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(activity.isFinishing());
            assertTrue(EUGeneralHelper.is_show_open_ad);
        }

        // With a loaded interstitial the list stays open while the ad shows and closes when it is closed.
        for (Intent screen : screens().subList(0, 2)) {
            Activity activity = open(screen).get();
            LoadedAd ad = new LoadedAd(false);
            // The loaded ad is put into the screen's private interstitial field, as a finished
            // load would leave it.
            Field field = activity.getClass().getDeclaredField("ad_mob_interstitial");
            field.setAccessible(true);
            field.set(activity, ad);
            shadowOf(activity).clickMenuItem(android.R.id.home);
            // Idling runs the posted onAdShowedFullScreenContent; the screen must stay open while
            // the ad is up.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ad.shown);
            assertFalse(activity.isFinishing());
            // Only the dismissal finishes the screen.
            ad.callback.onAdDismissedFullScreenContent();
            assertTrue(activity.isFinishing());
            assertTrue(EUGeneralHelper.is_show_open_ad);
        }

        // Both source trees are read as text with all whitespace removed, so line breaks or
        // spacing cannot hide such a call. try-with-resources closes both walk streams.
        try (Stream<Path> files = Stream.concat(Files.walk(Paths.get("src/main/java")), Files.walk(Paths.get("stubs")))) {
            // The cast turns the stream into an Iterable so the for-each can call
            // Files.readString, which throws a checked exception.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                assertFalse(file.toString(), Files.readString(file).replaceAll("\\s", "").contains("saveBoolean(\"REMOVE_ADS\""));
            }
        }
    }
}
