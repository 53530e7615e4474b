/*
 * The launcher screen. It starts the floating recorder widget, asking for the microphone (and,
 * before Android 11, storage) permission and then for the overlay permission when they are
 * missing, and opens the recorded videos and captured photos screens.
 */
package mobi.drasanor.screenrecord.videoeditor.rs;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.List;

import mobi.drasanor.screenrecord.videoeditor.rs.floatingservices.FloatingWidgetService;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the overlay settings screen, checked again in onActivityResult.
     */
    final int OVERLAY_PERMISSION = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar actionbar = findViewById(R.id.toolbar_actionbar);
        TextView txt_title = findViewById(R.id.toolbar_title);
        txt_title.setText(getResources().getString(R.string.app_name));
        setSupportActionBar(actionbar);
        // The bar's own title is hidden; the app name shows in toolbar_title instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        findViewById(R.id.main_btn_start_widget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartWidget();
            }
        });
        findViewById(R.id.main_btn_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RecordedVideosActivity.class));
            }
        });
        findViewById(R.id.main_btn_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CapturedPhotosActivity.class));
            }
        });
    }

    // The recorder takes the microphone's sound into Movies; denied, nothing starts.
    private void StartWidget() {
        // From API 30 (isSdkHigherThan29) only RECORD_AUDIO is asked for; on older versions
        // storage write access is asked for as well.
        String[] permissions = AppConstants.isSdkHigherThan29()
                ? new String[]{Manifest.permission.RECORD_AUDIO}
                : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // TedPermission asks for whichever listed permissions are missing, and calls
        // onPermissionGranted only once all of them are held.
        TedPermission.with(MainActivity.this)
                .setPermissions(permissions)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        ShowWidget();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                    }
                }).check();
    }

    private void ShowWidget() {
        // Before Android 6 overlays need no runtime grant. The && keeps canDrawOverlays, which
        // only exists from API 23, from being called there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            // The result code is not used; onActivityResult checks the permission itself, since
            // the user may leave settings without granting it.
            startActivityForResult(intent, OVERLAY_PERMISSION);
        } else {
            startService(new Intent(this, FloatingWidgetService.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached only on API 23 and up, because the request is only made there. A user who left
        // settings without granting gets no service and no message.
        if (requestCode == OVERLAY_PERMISSION && Settings.canDrawOverlays(this)) {
            startService(new Intent(this, FloatingWidgetService.class));
        }
    }
}
