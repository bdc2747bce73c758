package com.torvenix.sdk;

public interface PermissionCallback {
    void onResult(boolean allPermissionsGranted, String[] perAllArry, String[] perRefuseArry, String[] perNoAskArry);
}
