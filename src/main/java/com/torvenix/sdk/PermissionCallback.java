/*
 * Reports one permission request: whether all were granted, then the asked, refused and
 * no-longer-asked names.
 */
package com.torvenix.sdk;

public interface PermissionCallback {
    void onResult(boolean allPermissionsGranted, String[] askedPermissions, String[] refusedPermissions, String[] noAskPermissions);
}
