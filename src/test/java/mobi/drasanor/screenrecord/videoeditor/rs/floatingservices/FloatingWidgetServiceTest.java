/*
 * Exercises the floating widget service end to end under Robolectric. setUp creates the service,
 * which adds its widget to the window manager, and keeps the last view added. Widget buttons start
 * ProjectionActivity. The tests replay the system capture-permission dialog by feeding a result to
 * that activity, take the service start it issues and run it through the controller. A dynamic
 * proxy stands in for the IMediaProjection binder so the platform can build a MediaProjection from
 * the result. Recorder state is read by reflection from the static hbRecorder's MediaRecorder, and
 * a custom image shadow supplies screen-frame pixels for the screenshot path.
 */
package mobi.drasanor.screenrecord.videoeditor.rs.floatingservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;

import mobi.drasanor.screenrecord.videoeditor.rs.AppConstants;
import mobi.drasanor.screenrecord.videoeditor.rs.AppHelper;
import mobi.drasanor.screenrecord.videoeditor.rs.CapturedPhotosActivity;
import mobi.drasanor.screenrecord.videoeditor.rs.ProjectionActivity;
import mobi.drasanor.screenrecord.videoeditor.rs.R;
import mobi.drasanor.screenrecord.videoeditor.rs.RecordedVideosActivity;
import mobi.drasanor.screenrecord.videoeditor.rs.TestMedia;

/** Jobs 2-4: the floating widget, screen recording and screenshot (in the foreground), through the service and ProjectionActivity. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWidgetServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<FloatingWidgetService> controller;
    private View widget;

    @Before
    public void setUp() {
        // Set before create() so the service finds overlay drawing allowed when it starts.
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildService(FloatingWidgetService.class).create();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The widget is taken as the last view added to the window manager.
        widget = views.get(views.size() - 1);
    }

    @After
    public void tearDown() {
        // The close test stops and destroys the service itself. Checking isStoppedBySelf avoids
        // destroying it a second time.
        if (!shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
        }
    }

    /** A capture permission result the host turns into a real MediaProjection. */
    private static Intent projectionResult() throws Exception {
        // The interface is loaded by name because it is hidden from the public SDK.
        Class<?> iface = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        // The proxy answers every call: asBinder gives the binder, boolean methods return true,
        // and int methods return 0, except applyVirtualDisplayFlags, which echoes its first
        // argument so the caller's flags are kept. Everything else returns null.
        Object impl = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (proxy, m, args) -> {
            if (m.getName().equals("asBinder")) {
                return binder;
            }
            Class<?> r = m.getReturnType();
            if (r == boolean.class) {
                return true;
            }
            if (r == int.class) {
                return m.getName().equals("applyVirtualDisplayFlags") ? args[0] : 0;
            }
            return null;
        });
        // Attaching the proxy lets a local interface lookup with this descriptor return it
        // directly, without any real IPC.
        binder.attachInterface((IInterface) impl, iface.getName());
        // This is the extra under which the platform's projection manager reads the binder from
        // the permission result.
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Taps a widget button and returns the Intent of the screen it starts. */
    private Intent press(int id) {
        widget.findViewById(id).performClick();
        // Consumes the next activity the service started, so each press must start exactly one.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private static ProjectionActivity open(Intent intent) {
        assertEquals(ProjectionActivity.class.getName(), intent.getComponent().getClassName());
        // Only create() runs. The tests expect any capture request to be queued by then.
        return Robolectric.buildActivity(ProjectionActivity.class, intent).create().get();
    }

    /** The activity's capture permission request with this code, or null when it asked for none. */
    private static ShadowActivity.IntentForResult request(Activity activity, int code) {
        ShadowActivity.IntentForResult r;
        // Skips intents started for other request codes, and returns null once none are left.
        do {
            r = shadowOf(activity).getNextStartedActivityForResult();
        } while (r != null && r.requestCode != code);
        return r;
    }

    /** Answers the permission request as the system dialog does; returns the service start that follows. */
    private static Intent answer(Activity activity, int code, int result, Intent data) {
        // receiveResult needs the original request intent, so this throws if no request with that
        // code was made.
        shadowOf(activity).receiveResult(request(activity, code).intent, result, data);
        // Null when the result leads to no service start, which is how the denial cases are
        // checked.
        return shadowOf(activity).getNextStartedService();
    }

    private int recordIcon() {
        return shadowOf(((ImageView) widget.findViewById(R.id.float_img_record)).getDrawable()).getCreatedFromResId();
    }

    /** In the foreground with a notification of type mediaProjection, or out of it. */
    private void assertForeground(boolean in) {
        // isForegroundStopped turns true once the service leaves the foreground.
        assertEquals(in, !shadowOf(controller.get()).isForegroundStopped());
        if (in) {
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, controller.get().getForegroundServiceType());
            assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        }
    }

    private static ShadowMediaRecorder recorder() throws Exception {
        // media_recorder is a field of the static hbRecorder, read by reflection.
        return shadowOf((MediaRecorder) field(FloatingWidgetService.hbRecorder, "media_recorder"));
    }

    // Job 2: an application overlay; videos opens the list; close removes it and stops the service, leaving no recorder.
    @Test
    public void widgetOpensVideosAndCloses() {
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) widget.getLayoutParams()).type);
        assertEquals(RecordedVideosActivity.class.getName(), press(R.id.float_img_videos).getComponent().getClassName());
        widget.findViewById(R.id.float_img_close).performClick();
        // Closing must remove the widget from the window manager.
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().contains(widget));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Asked to record after the service is gone, the activity is expected to request no
        // capture and to show the initialise error toast.
        ProjectionActivity orphan = Robolectric.buildActivity(ProjectionActivity.class, new Intent().putExtra("IS_RECORDING", true)).create().get();
        assertNull(request(orphan, 111));
        assertEquals("Issue in initialize Recorder!", ShadowToast.getTextOfLatestToast());
    }

    // Job 3: record -> permission 111 -> the custom settings into Movies/<app>/<date>.mp4; the next press stops and scans it.
    @Test
    public void recordThenStopWritesTheCustomMp4() throws Exception {
        // Press record, let the activity ask with code 111, answer OK with the fake projection,
        // and get back the service start it issues.
        Intent start = answer(open(press(R.id.float_img_record)), 111, Activity.RESULT_OK, projectionResult());
        assertEquals("recording.action.startrecording", start.getAction());
        // Arguments are the start flags and the start id.
        controller.withIntent(start).startCommand(0, 1);
        assertForeground(true);
        ShadowMediaRecorder shadow = recorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, shadow.getVideoSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
        assertEquals(MediaRecorder.VideoEncoder.H264, shadow.getVideoEncoder());
        assertEquals(1080, shadow.getVideoWidth());
        assertEquals(1920, shadow.getVideoHeight());
        assertEquals(30, shadow.getVideoFrameRate());
        // The expected custom settings are 1080 by 1920 at 30 fps and 4000000 bit/s.
        assertEquals(4000000, shadow.getVideoEncodingBitRate());
        File out = new File(shadow.getOutputPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), AppConstants.APP_FOLDER_NAME), out.getParentFile());
        // The file name is six groups of digits separated by hyphens (four, then five pairs) with
        // an .mp4 extension.
        assertTrue(out.getName().matches("\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.mp4"));
        assertTrue(ShadowLog.getLogsForTag("HBRecorder").stream().anyMatch(l -> l.msg.equals("HBRecorderOnStart called")));
        assertEquals(R.drawable.ic_float_stop, recordIcon());

        // The second press opens the activity again, but while recording it stops rather than asks
        // for a capture.
        ProjectionActivity stopper = open(press(R.id.float_img_record));
        assertNull(request(stopper, 111));
        assertFalse(FloatingWidgetService.hbRecorder.isBusyRecording());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        // The stopped file must be handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getAbsolutePath()));
        assertEquals(R.drawable.ic_float_rec, recordIcon());
        assertForeground(false);
    }

    /** The host's ImageReader image, given the planes a screen frame has: pixel (x, y) is (x, y, 30), rows padded. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ScreenFrame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The real Image this shadow stands for, supplying the width and height.
         */
        @RealObject Image image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = image.getWidth();
            // Each row carries 8 padding bytes past its pixels, for example a 100-pixel row is 400
            // bytes wide with a stride of 408, so a reader must skip the padding.
            int stride = width * 4 + 8;
            ByteBuffer buffer = ByteBuffer.allocate(stride * image.getHeight());
            // Padding is filled with 0x7F, so padding read as pixels would show up as wrong
            // colours.
            while (buffer.hasRemaining()) {
                buffer.put((byte) 0x7F);
            }
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < width; x++) {
                    // putInt writes big-endian by default, so the bytes land as R = x % 256, G = y
                    // % 256, B = 30, A = 255.
                    buffer.putInt(y * stride + x * 4, (x % 256) << 24 | (y % 256) << 16 | 30 << 8 | 0xFF);
                }
            }
            // The fill loop moved the position to the end, and rewind sets it back to 0 so a
            // reader sees the whole frame.
            buffer.rewind();
            return new Image.Plane[]{new Image.Plane() {
                @Override public int getRowStride() { return stride; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }

    // Job 4: capture -> permission 555 -> one frame saved as DCIM/<app>/<shots>/<millis>.png, flag cleared, listed in photos.
    @Test
    @Config(shadows = ScreenFrame.class)
    public void captureSavesOneFrameAsPngListedInPhotos() throws Exception {
        Intent capture = answer(open(press(R.id.float_img_capture)), 555, Activity.RESULT_OK, projectionResult());
        assertEquals("recording.action.capture", capture.getAction());
        // The activity is expected to raise the flag before the service starts.
        assertTrue(AppHelper.is_capture_flag);
        long before = System.currentTimeMillis();
        controller.withIntent(capture).startCommand(0, 1);
        assertForeground(true);
        // Posting one empty frame on the virtual display's surface makes the reader produce an
        // image, and idling delivers it.
        Surface screen = ((VirtualDisplay) field(controller.get(), "capture_display")).getSurface();
        screen.unlockCanvasAndPost(screen.lockCanvas(null));
        shadowOf(Looper.getMainLooper()).idle();

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                AppConstants.APP_FOLDER_NAME + File.separator + AppConstants.SCREENSHOT_FOLDER_NAME);
        File[] shots = folder.listFiles();
        assertEquals(1, shots.length);
        // The file name holds the capture time in milliseconds, which must fall between before and
        // now.
        long taken = Long.parseLong(shots[0].getName().replace(".png", ""));
        assertTrue(taken >= before && taken <= System.currentTimeMillis());
        Bitmap png = BitmapFactory.decodeFile(shots[0].getPath());
        DisplayMetrics screen_size = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(screen_size);
        int w = screen_size.widthPixels;
        int h = screen_size.heightPixels;
        assertEquals(w, png.getWidth());
        assertEquals(h, png.getHeight());
        // By ScreenFrame's pattern, pixel (7, 5) is (7, 5, 30).
        assertEquals(Color.rgb(7, 5, 30), png.getPixel(7, 5));
        // The last pixel's values wrap modulo 256. Matching it shows that the full screen size was
        // kept and the row padding skipped.
        assertEquals(Color.rgb((w - 1) % 256, (h - 1) % 256, 30), png.getPixel(w - 1, h - 1));
        assertFalse(AppHelper.is_capture_flag);
        // The service drops its capture display once the shot is saved.
        assertNull(field(controller.get(), "capture_display"));
        assertForeground(false);

        Intent photos = press(R.id.float_img_photos);
        assertEquals(CapturedPhotosActivity.class.getName(), photos.getComponent().getClassName());
        CapturedPhotosActivity list = Robolectric.buildActivity(CapturedPhotosActivity.class, photos).setup().get();
        RecyclerView rv = list.findViewById(R.id.photos_rv_data);
        // Waits up to 10 s for the photos list to show exactly the one saved shot.
        TestMedia.idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1, 10000);
    }

    // Branches: denied permissions start nothing; errors other/48/38 reach ProjectionActivity's three messages.
    @Test
    public void deniedPermissionsAndRecorderErrors() throws Exception {
        // A cancelled permission starts no service for either record or capture.
        assertNull(answer(open(press(R.id.float_img_record)), 111, Activity.RESULT_CANCELED, null));
        assertNull(answer(open(press(R.id.float_img_capture)), 555, Activity.RESULT_CANCELED, null));
        assertFalse(FloatingWidgetService.hbRecorder.isBusyRecording());
        assertFalse(AppHelper.is_capture_flag);

        // An OK result without projection data yields no projection, so recording does not start
        // and the general error toast is shown.
        controller.withIntent(answer(open(press(R.id.float_img_record)), 111, Activity.RESULT_OK, new Intent())).startCommand(0, 1);
        assertFalse(FloatingWidgetService.hbRecorder.isBusyRecording());
        assertEquals(app.getString(R.string.general_recording_error_message), ShadowToast.getTextOfLatestToast());

        controller.withIntent(answer(open(press(R.id.float_img_record)), 111, Activity.RESULT_OK, projectionResult())).startCommand(0, 2);
        ShadowMediaRecorder shadow = recorder();
        // Firing the max-file-size info through the recorder's listener must stop and release it,
        // show the size message and reset the record icon.
        shadow.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        assertFalse(FloatingWidgetService.hbRecorder.isBusyRecording());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertEquals(app.getString(R.string.max_file_size_reached_message), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_float_rec, recordIcon());

        // The error callback is called directly with code 38, and the settings-not-supported
        // message is expected.
        controller.get().HBRecorderOnError(38, "settings");
        assertEquals(app.getString(R.string.settings_not_supported_message), ShadowToast.getTextOfLatestToast());
    }
}
