/*
 * Runs the app's start path the way Android would. launch() finds the manifest's single launcher
 * activity, builds it and prints the visible text of its first screen. answerPermissions() plays
 * the system permission dialog by draining started intents up to the request and feeding back
 * granted or denied results. The test presses the start-widget button twice: first denying audio,
 * which must start nothing, then allowing it, which must lead to the overlay settings screen and,
 * once overlays are allowed, to the floating widget service. Last, the videos and photos buttons
 * must open their lists.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appizona.yehiahd.fastsave.FastSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.List;

import mobi.drasanor.screenrecord.videoeditor.rs.floatingservices.FloatingWidgetService;

/** The start job: the manifest's launcher entry opens and reaches the widget (after its permissions) and both lists. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the launcher as Android does and prints what its first screen shows. */
    static Activity launch() throws Exception {
        // setPackage limits the query to this app, so the assertion below demands exactly one
        // launcher entry; none or two fail the test.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(BuildConfig.APPLICATION_ID);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        // The class comes from the resolved entry, not a fixed name, so whichever activity the
        // manifest marks as launcher is the one built.
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        StringBuilder screen = new StringBuilder();
        print(activity.getWindow().getDecorView(), screen);
        System.out.println("First screen (" + cls.getSimpleName() + "):\n" + screen);
        return activity;
    }

    /**
     * Depth-first walk that appends one line per visible TextView with non-empty text; buttons
     * count too, as they extend TextView. A view that is not VISIBLE is skipped together with its
     * whole subtree.
     */
    private static void print(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  [").append(v.getClass().getSimpleName()).append("] ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Answers the activity's last permission request as the system's dialog does, allowing all or none. */
    static void answerPermissions(Activity activity, boolean allow) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        Intent dialog;
        // Activities started earlier are still queued, so the loop drains them until it reaches
        // the intent carrying the permission-request action. If no such intent exists,
        // getNextStartedActivity returns null and the loop ends in a NullPointerException.
        do {
            dialog = shadowOf(activity).getNextStartedActivity();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.getAction()));
        int[] results = new int[asked.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Only when allowing are the permissions also granted on the application shadow, so later
        // permission checks agree with the results array; a denial leaves them as they were.
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        // The result uses the extras the platform dialog sends, so the activity's permission
        // callback receives exactly the names asked and one result per name.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void launcherReachesWidgetVideosAndPhotos() throws Exception {
        Activity activity = launch();
        assertNotNull(FastSave.getInstance());

        View start = activity.findViewById(R.id.main_btn_start_widget);
        start.performClick();
        // The first press must ask for RECORD_AUDIO alone.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        answerPermissions(activity, false);
        // A denial must neither open a screen nor start the service.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedService());

        start.performClick();
        answerPermissions(activity, true);
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // Overlays are allowed before the result arrives, and the code is RESULT_CANCELED, so the
        // service start asserted next must follow from the overlay check, not the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertEquals(FloatingWidgetService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.main_btn_videos).performClick();
        assertEquals(RecordedVideosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.main_btn_photos).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith("CapturedPhotosActivity"));
    }
}
