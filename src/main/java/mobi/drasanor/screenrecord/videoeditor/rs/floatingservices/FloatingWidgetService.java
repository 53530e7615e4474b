/*
 * Shows the recorder widget as an overlay above other apps, with buttons to start or stop a
 * recording, take a screenshot, open the recorded videos and captured photos lists, and close the
 * widget. It owns the shared HBRecorder, which writes into Movies/<APP_FOLDER_NAME>. The record and
 * capture buttons go through ProjectionActivity for the screen capture permission, and it starts
 * this service again with the action naming the mode: "recording.action.startrecording" starts the
 * recorder, "recording.action.capture" saves one frame of the screen as
 * DCIM/<APP_FOLDER_NAME>/<SCREENSHOT_FOLDER_NAME>/<currentTimeMillis>.png. The recorder's callbacks
 * switch the record button's icon and are handed on to ProjectionActivity, whose HBRecorderOnError
 * shows the error toasts. While the recorder or a screenshot holds the screen capture, the service
 * runs in the foreground with a notification, as Android 10 and later require for a projection.
 */
package mobi.drasanor.screenrecord.videoeditor.rs.floatingservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.hbisoft.hbrecorder.HBRecorder;
import com.hbisoft.hbrecorder.HBRecorderListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import mobi.drasanor.screenrecord.videoeditor.rs.AppConstants;
import mobi.drasanor.screenrecord.videoeditor.rs.AppHelper;
import mobi.drasanor.screenrecord.videoeditor.rs.CapturedPhotosActivity;
import mobi.drasanor.screenrecord.videoeditor.rs.ProjectionActivity;
import mobi.drasanor.screenrecord.videoeditor.rs.R;
import mobi.drasanor.screenrecord.videoeditor.rs.RecordedVideosActivity;

public class FloatingWidgetService extends Service implements HBRecorderListener {

    private static final String TAG = "FloatingWidgetService";
    private static final String CHANNEL_ID = "screen_capture";
    private static final int NOTIFICATION_ID = 1;

    public static HBRecorder hbRecorder;

    private WindowManager window_manager;
    private View floating_view;
    private ImageView img_record;

    private MediaProjection capture_projection;
    private VirtualDisplay capture_display;
    private ImageReader capture_reader;

    private final MediaProjection.Callback capture_callback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            ReleaseCapture();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String output_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + AppConstants.APP_FOLDER_NAME;
        new File(output_path).mkdirs();
        hbRecorder = new HBRecorder(this, this);
        hbRecorder.setOutputPath(output_path);
        SetView();
    }

    //region ***** SetView *****
    private void SetView() {
        floating_view = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);

        int window_type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window_type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            window_type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                window_type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;

        window_manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        window_manager.addView(floating_view, params);

        img_record = floating_view.findViewById(R.id.float_img_record);
        img_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartProjectionScreen(true);
            }
        });
        floating_view.findViewById(R.id.float_img_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartProjectionScreen(false);
            }
        });
        floating_view.findViewById(R.id.float_img_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FloatingWidgetService.this, RecordedVideosActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        floating_view.findViewById(R.id.float_img_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FloatingWidgetService.this, CapturedPhotosActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        floating_view.findViewById(R.id.float_img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window_manager.removeView(floating_view);
                floating_view = null;
                stopSelf();
            }
        });
    }
    //endregion

    // ProjectionActivity toggles the recording (IS_RECORDING true) or takes a screenshot (false).
    private void StartProjectionScreen(boolean is_recording) {
        Intent intent = new Intent(FloatingWidgetService.this, ProjectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("IS_RECORDING", is_recording);
        startActivity(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("recording.action.startrecording")) {
                StartForeground();
                hbRecorder.startScreenRecording(ProjectionActivity.capture_data, ProjectionActivity.capture_result_code);
            } else if (intent.getAction().equals("recording.action.capture")) {
                if (AppHelper.is_capture_flag) {
                    StartForeground();
                    CaptureScreen();
                }
            }
        }
        return START_NOT_STICKY;
    }

    // Goes foreground, with the mediaProjection type where the API takes one, before a projection is taken.
    private void StartForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_float_rec)
                .setContentTitle(getString(R.string.app_name))
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    //region ***** Screenshot *****
    /**
     * Mirrors the screen onto an ImageReader and saves the first frame that arrives; the
     * projection is released right after it.
     */
    private void CaptureScreen() {
        MediaProjectionManager projection_manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        capture_projection = projection_manager.getMediaProjection(ProjectionActivity.capture_result_code, ProjectionActivity.capture_data);
        if (capture_projection == null) {
            Log.e(TAG, "No media projection for the screenshot");
            ReleaseCapture();
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        window_manager.getDefaultDisplay().getRealMetrics(metrics);
        Handler handler = new Handler(Looper.getMainLooper());

        capture_reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        capture_reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                Bitmap bitmap = ImageToBitmap(image);
                image.close();
                ReleaseCapture();
                SaveCapturedPhoto(bitmap);
            }
        }, handler);

        // A MediaProjection needs its callback registered before it creates a virtual display.
        capture_projection.registerCallback(capture_callback, handler);
        capture_display = capture_projection.createVirtualDisplay("ScreenCapture", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, capture_reader.getSurface(), null, handler);
    }

    /**
     * Turns an RGBA_8888 frame into a Bitmap. Each row of the plane is rowStride bytes long, which
     * can be more than width * pixelStride, so every row is read from its own start and the padding
     * is skipped; each pixel's R, G, B, A bytes become one ARGB colour.
     */
    public static Bitmap ImageToBitmap(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int row_stride = plane.getRowStride();
        int pixel_stride = plane.getPixelStride();

        int[] colors = new int[width * height];
        byte[] row = new byte[width * pixel_stride];
        for (int y = 0; y < height; y++) {
            buffer.position(y * row_stride);
            buffer.get(row, 0, row.length);
            for (int x = 0; x < width; x++) {
                int i = x * pixel_stride;
                colors[y * width + x] = Color.argb(row[i + 3] & 0xFF, row[i] & 0xFF, row[i + 1] & 0xFF, row[i + 2] & 0xFF);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes the frame as DCIM/<APP_FOLDER_NAME>/<SCREENSHOT_FOLDER_NAME>/<currentTimeMillis>.png
     * and scans it into the media store; returns the file, or null when it could not be written.
     */
    public File SaveCapturedPhoto(Bitmap bitmap) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + AppConstants.APP_FOLDER_NAME + File.separator + AppConstants.SCREENSHOT_FOLDER_NAME;
        File photo_folder = new File(path);
        photo_folder.mkdirs();
        File photo_file = new File(photo_folder, System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(photo_file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Screenshot not saved: " + e);
            return null;
        }
        MediaScannerConnection.scanFile(this, new String[]{photo_file.getAbsolutePath()}, new String[]{"image/png"}, null);
        return photo_file;
    }

    private void ReleaseCapture() {
        if (capture_display != null) {
            capture_display.release();
            capture_display = null;
        }
        if (capture_reader != null) {
            capture_reader.setOnImageAvailableListener(null, null);
            capture_reader.close();
            capture_reader = null;
        }
        if (capture_projection != null) {
            capture_projection.unregisterCallback(capture_callback);
            capture_projection.stop();
            capture_projection = null;
        }
        AppHelper.is_capture_flag = false;
        stopForeground(true);
    }
    //endregion

    //region ***** HBRecorderListener *****
    // The recorder's callbacks go on to ProjectionActivity, which shows the error toasts.
    @Override
    public void HBRecorderOnStart() {
        img_record.setImageResource(R.drawable.ic_float_stop);
        if (ProjectionActivity.projection_activity != null) {
            ((HBRecorderListener) ProjectionActivity.projection_activity).HBRecorderOnStart();
        }
    }

    @Override
    public void HBRecorderOnComplete() {
        img_record.setImageResource(R.drawable.ic_float_rec);
        stopForeground(true);
        if (ProjectionActivity.projection_activity != null) {
            ((HBRecorderListener) ProjectionActivity.projection_activity).HBRecorderOnComplete();
        }
    }

    @Override
    public void HBRecorderOnError(int errorCode, String reason) {
        img_record.setImageResource(R.drawable.ic_float_rec);
        stopForeground(true);
        if (ProjectionActivity.projection_activity != null) {
            ((HBRecorderListener) ProjectionActivity.projection_activity).HBRecorderOnError(errorCode, reason);
        }
    }
    //endregion

    // Closing the widget ends a running recording and any pending screenshot.
    @Override
    public void onDestroy() {
        if (hbRecorder != null && hbRecorder.isBusyRecording()) {
            hbRecorder.stopScreenRecording();
        }
        hbRecorder = null;
        ReleaseCapture();
        if (floating_view != null) {
            window_manager.removeView(floating_view);
            floating_view = null;
        }
        super.onDestroy();
    }
}
