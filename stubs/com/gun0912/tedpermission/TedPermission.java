/*
 * A small working replacement for the TedPermission library (com.gun0912.tedpermission), written
 * for this project. check() looks at each permission with ContextCompat.checkSelfPermission: when
 * all are held the listener's onPermissionGranted runs; otherwise the missing ones are requested
 * from the system (when the context is an Activity) and onPermissionDenied gets that list, so the
 * caller's next check finds them once the user has allowed them.
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {
    // The activity's onRequestPermissionsResult sees this code; it matches none of the app's own.
    private static final int REQUEST_CODE = 2001;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String[] permissions = new String[0];
        private PermissionListener listener;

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
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }

            if (denied.isEmpty()) {
                listener.onPermissionGranted();
                return;
            }

            if (context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context, denied.toArray(new String[0]), REQUEST_CODE);
            }
            listener.onPermissionDenied(denied);
        }
    }
}
