/*
 * Acts as a transient bridge that obtains the system screen-capture permission and hands the
 * result to FloatingWidgetService. The IS_RECORDING extra picks the mode: recording mode toggles
 * the service's shared HBRecorder, and the other mode asks for permission for a one-off capture.
 * The permission result is kept in static fields so it outlives this activity. The service is then
 * started with an action naming the mode, and the activity finishes. Request codes 555 and 111
 * route the capture and recording results in onActivityResult.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.hbisoft.hbrecorder.HBRecorder;
import com.hbisoft.hbrecorder.HBRecorderListener;
import mobi.drasanor.screenrecord.videoeditor.rs.floatingservices.FloatingWidgetService;

public class ProjectionActivity extends Activity implements HBRecorderListener {

    public static int capture_result_code;
    public static Intent capture_data;
    public static Activity projection_activity;
    private MediaProjectionManager mediaProjectionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing IS_RECORDING extra defaults to true, so recording mode is the default.
        boolean isRecording = getIntent().getBooleanExtra("IS_RECORDING",true);
        super.onCreate(savedInstanceState);
        projection_activity = ProjectionActivity.this;
        if (isRecording) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(FloatingWidgetService.hbRecorder!=null) {
                    // Toggles recording: a busy recorder is stopped here, and an idle one goes
                    // through the permission request in StartRecordingScreen.
                    if(FloatingWidgetService.hbRecorder.isBusyRecording()){
                        FloatingWidgetService.hbRecorder.stopScreenRecording();
                    }
                    else{
                        StartRecordingScreen();
                    }
                }
                else{
                    EUGeneralClass.ShowErrorToast(this,"Issue in initialize Recorder!");
                }
            } else {
                EUGeneralClass.ShowErrorToast(this,"This library requires API 21>");
            }
        } else {
            mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 555);
        }
    }

    /**
     * Fixed recording profile: microphone audio, H264 at 1920x1080, 30 fps, 4,000,000 bits per
     * second (4 Mbps), MPEG_4 container.
     */
    private void customSettings(HBRecorder hbRecorder) {
        hbRecorder.isAudioEnabled(true);
        hbRecorder.setAudioSource("MIC");
        hbRecorder.setVideoEncoder("H264");
        hbRecorder.setScreenDimensions(1920,1080);
        hbRecorder.setVideoFrameRate(30);
        hbRecorder.setVideoBitrate(4000000);
        hbRecorder.setOutputFormat("MPEG_4");
    }

    private void StartRecordingScreen() {
        // The custom settings are applied right after enableCustomSettings and before the
        // permission prompt, so they are in place when the service starts recording.
        FloatingWidgetService.hbRecorder.enableCustomSettings();
        customSettings(FloatingWidgetService.hbRecorder);
        MediaProjectionManager mediaProjectionManager = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE));
        Intent permissionIntent = null;
        if (mediaProjectionManager != null) {
            permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
        }
        startActivityForResult(permissionIntent, 111);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Capture mode: on approval, it stores the result, sets AppHelper.is_capture_flag and
            // starts the service with the capture action. A denied request leaves this activity
            // open.
            if (requestCode == 555) {
                if (resultCode == RESULT_OK) {
                    capture_result_code = resultCode;
                    capture_data = data;

                    AppHelper.is_capture_flag = true;

                    Intent i_service = new Intent(this, FloatingWidgetService.class);
                    if (resultCode == RESULT_OK) {
                        i_service.setAction("recording.action.capture");
                    } else {
                        i_service.setAction("recording.action.play");
                    }
                    startService(i_service);
                    finish();
                }
            }
        }

        // Recording mode does the same but sends the startrecording action. It is checked outside
        // the API guard, and a denial here also leaves the activity open.
        if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                capture_result_code = resultCode;
                capture_data = data;
                Intent i_service = new Intent(this, FloatingWidgetService.class);
                if (resultCode == RESULT_OK) {
                    i_service.setAction("recording.action.startrecording");
                } else {
                    i_service.setAction("recording.action.play");
                }
                startService(i_service);
                finish();
            }
        }
    }

    @Override
    public void HBRecorderOnStart() {
        Log.e("HBRecorder", "HBRecorderOnStart called");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void HBRecorderOnComplete() {
    }

    @Override
    public void HBRecorderOnError(int errorCode, String reason) {
        String errorMessage = "";
        // Codes 38 and 48 get their own message resources; any other code shows the general
        // message and logs the recorder's reason.
        if (errorCode == 38) {
            errorMessage = getString(R.string.settings_not_supported_message);
        }
        else if (errorCode == 48) {
            errorMessage = getString(R.string.max_file_size_reached_message);
        }
        else  {
            errorMessage = getString(R.string.general_recording_error_message);
            Log.e("HBRecorderOnError", reason);
        }
        EUGeneralClass.ShowErrorToast(this, errorMessage);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BackScreen();
    }

    private void BackScreen() {
        finish();
        AppConstants.overridePendingTransitionExit(this);
    }
}
