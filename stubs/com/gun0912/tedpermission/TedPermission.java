/*
 * A small working replacement for the TedPermission library (com.gun0912.tedpermission), written
 * for this project. check() looks at each permission with ContextCompat.checkSelfPermission: when
 * all are held the listener's onPermissionGranted runs; otherwise the missing ones are asked for
 * through the activity's result registry, and once the user has answered, onPermissionGranted runs
 * if all are then held, else onPermissionDenied gets those still missing. The activity's own
 * onRequestPermissionsResult is left to its own request codes.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TedPermission {
    private static final String REGISTRY_KEY = "TedPermission";

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String[] permissions = new String[0];
        private PermissionListener listener;
        private ActivityResultLauncher<String[]> launcher;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public void check() {
            List<String> denied = missing();
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
                return;
            }

            launcher = ((ComponentActivity) context).getActivityResultRegistry().register(REGISTRY_KEY,
                    new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                        @Override
                        public void onActivityResult(Map<String, Boolean> result) {
                            launcher.unregister();
                            List<String> still_denied = missing();
                            if (still_denied.isEmpty()) {
                                listener.onPermissionGranted();
                            } else {
                                listener.onPermissionDenied(still_denied);
                            }
                        }
                    });
            launcher.launch(denied.toArray(new String[0]));
        }

        private List<String> missing() {
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
            return denied;
        }
    }
}
