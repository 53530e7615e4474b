/*
 * A small working replacement for the TedPermission library (com.gun0912.tedpermission), written
 * for this project: the callback that TedPermission.Builder.check() reports to.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
