/*
 * Small working replacement, written for this project, for the HBRecorder screen recording
 * library; only the members this project calls. It records the screen in-process: the capture
 * permission result gives a MediaProjection, whose virtual display draws onto the surface of a
 * MediaRecorder set up from the settings (audio source, video encoder, size, frame rate, bitrate,
 * output format). The file is <output path>/<yyyy-MM-dd-HH-mm-ss>.mp4 and is scanned into the media
 * store when the recording stops. The listener hears HBRecorderOnStart once recording runs,
 * HBRecorderOnComplete after a stop, and HBRecorderOnError(code, reason) instead of a crash: 38 when
 * the recorder rejects the settings, 48 when MediaRecorder reports the max file size reached, and
 * 100 for anything else (no projection, start failure, recorder error).
 * setScreenDimensions takes the height first, then the width, as HBRecorder does, so
 * setScreenDimensions(1920, 1080) gives a portrait video 1080 pixels wide and 1920 high.
 */
package com.hbisoft.hbrecorder;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HBRecorder {

    private static final String TAG = "HBRecorder";
    private static final int ERROR_SETTINGS_NOT_SUPPORTED = 38;
    private static final int ERROR_MAX_FILE_SIZE_REACHED = 48;
    private static final int ERROR_GENERAL = 100;

    private final Context context;
    private final HBRecorderListener listener;

    private boolean is_custom_settings = false;
    private boolean is_audio_enabled = true;
    private String audio_source = "MIC";
    private String video_encoder = "H264";
    private String output_format = "MPEG_4";
    private int screen_height = 0;
    private int screen_width = 0;
    private int video_frame_rate = 30;
    private int video_bitrate = 4000000;
    private String output_path;

    private boolean is_busy_recording = false;
    private MediaProjection media_projection;
    private MediaRecorder media_recorder;
    private VirtualDisplay virtual_display;
    private File output_file;

    // The user can end the capture from the system UI; that ends the recording like a stop.
    private final MediaProjection.Callback projection_callback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            stopScreenRecording();
        }
    };

    public HBRecorder(Context context, HBRecorderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isBusyRecording() {
        return is_busy_recording;
    }

    /**
     * Makes the recording use the values given through the setters for its size; without it the
     * screen's own size is used.
     */
    public void enableCustomSettings() {
        is_custom_settings = true;
    }

    public void isAudioEnabled(boolean is_audio_enabled) {
        this.is_audio_enabled = is_audio_enabled;
    }

    public void setAudioSource(String audio_source) {
        this.audio_source = audio_source;
    }

    public void setVideoEncoder(String video_encoder) {
        this.video_encoder = video_encoder;
    }

    public void setScreenDimensions(int height_in_px, int width_in_px) {
        this.screen_height = height_in_px;
        this.screen_width = width_in_px;
    }

    public void setVideoFrameRate(int video_frame_rate) {
        this.video_frame_rate = video_frame_rate;
    }

    public void setVideoBitrate(int video_bitrate) {
        this.video_bitrate = video_bitrate;
    }

    public void setOutputFormat(String output_format) {
        this.output_format = output_format;
    }

    public void setOutputPath(String output_path) {
        this.output_path = output_path;
    }

    /**
     * Starts recording with the capture permission result (data and resultCode from
     * onActivityResult). Every failure is reported through HBRecorderOnError.
     */
    public void startScreenRecording(Intent data, int resultCode) {
        MediaProjectionManager projection_manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            media_projection = projection_manager.getMediaProjection(resultCode, data);
        } catch (RuntimeException e) {
            media_projection = null;
            Log.e(TAG, "getMediaProjection: " + e);
        }
        if (media_projection == null) {
            listener.HBRecorderOnError(ERROR_GENERAL, "No media projection from the screen capture permission result");
            return;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (is_custom_settings && screen_width > 0 && screen_height > 0) {
            width = screen_width;
            height = screen_height;
        }

        String file_name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".mp4";
        output_file = new File(output_path, file_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            media_recorder = new MediaRecorder(context);
        } else {
            media_recorder = new MediaRecorder();
        }
        try {
            if (is_audio_enabled) {
                media_recorder.setAudioSource(GetAudioSource());
            }
            media_recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            media_recorder.setOutputFormat(GetOutputFormat());
            media_recorder.setVideoEncoder(GetVideoEncoder());
            if (is_audio_enabled) {
                media_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                media_recorder.setAudioEncodingBitRate(128000);
                media_recorder.setAudioSamplingRate(44100);
            }
            media_recorder.setVideoSize(width, height);
            media_recorder.setVideoFrameRate(video_frame_rate);
            media_recorder.setVideoEncodingBitRate(video_bitrate);
            media_recorder.setOutputFile(output_file.getAbsolutePath());
            media_recorder.prepare();
        } catch (IOException | RuntimeException e) {
            ReleaseRecording();
            listener.HBRecorderOnError(ERROR_SETTINGS_NOT_SUPPORTED, "Recorder settings not supported: " + e);
            return;
        }

        media_recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED && is_busy_recording) {
                    EndRecording();
                    listener.HBRecorderOnError(ERROR_MAX_FILE_SIZE_REACHED, "Max file size reached");
                }
            }
        });
        media_recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                if (is_busy_recording) {
                    EndRecording();
                    listener.HBRecorderOnError(ERROR_GENERAL, "MediaRecorder error " + what + " (" + extra + ")");
                }
            }
        });

        try {
            // A MediaProjection needs its callback registered before it creates a virtual display.
            media_projection.registerCallback(projection_callback, new Handler(Looper.getMainLooper()));
            virtual_display = media_projection.createVirtualDisplay(TAG, width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, media_recorder.getSurface(), null, null);
            media_recorder.start();
        } catch (RuntimeException e) {
            ReleaseRecording();
            output_file.delete();
            listener.HBRecorderOnError(ERROR_GENERAL, "Recording could not start: " + e);
            return;
        }
        is_busy_recording = true;
        listener.HBRecorderOnStart();
    }

    /**
     * Stops a running recording; the finished file is scanned and HBRecorderOnComplete called. A
     * recording too short to hold any frame leaves no file and is reported as an error.
     */
    public void stopScreenRecording() {
        if (!is_busy_recording) {
            return;
        }
        if (EndRecording()) {
            listener.HBRecorderOnComplete();
        } else {
            listener.HBRecorderOnError(ERROR_GENERAL, "Recording stopped before any data was written");
        }
    }

    // Stops the recorder and releases everything; true when the file was written and scanned.
    private boolean EndRecording() {
        is_busy_recording = false;
        boolean is_saved = true;
        try {
            media_recorder.stop();
        } catch (RuntimeException e) {
            // MediaRecorder.stop throws when no valid data was recorded.
            is_saved = false;
        }
        ReleaseRecording();
        if (is_saved) {
            MediaScannerConnection.scanFile(context, new String[]{output_file.getAbsolutePath()}, new String[]{"video/mp4"}, null);
        } else {
            output_file.delete();
        }
        return is_saved;
    }

    private void ReleaseRecording() {
        if (virtual_display != null) {
            virtual_display.release();
            virtual_display = null;
        }
        if (media_recorder != null) {
            media_recorder.reset();
            media_recorder.release();
            media_recorder = null;
        }
        if (media_projection != null) {
            media_projection.unregisterCallback(projection_callback);
            media_projection.stop();
            media_projection = null;
        }
    }

    private int GetAudioSource() {
        if ("MIC".equals(audio_source)) {
            return MediaRecorder.AudioSource.MIC;
        }
        return MediaRecorder.AudioSource.DEFAULT;
    }

    private int GetVideoEncoder() {
        if ("H264".equals(video_encoder)) {
            return MediaRecorder.VideoEncoder.H264;
        }
        return MediaRecorder.VideoEncoder.DEFAULT;
    }

    private int GetOutputFormat() {
        if ("MPEG_4".equals(output_format)) {
            return MediaRecorder.OutputFormat.MPEG_4;
        }
        return MediaRecorder.OutputFormat.DEFAULT;
    }
}
