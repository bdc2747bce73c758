/*
 * Two static slots that the host fills and the plugin reads. Each init call overwrites its slot,
 * and a slot stays null until its init runs.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;

/**
 * Holds the login and switch-account listeners of the host for the plugin to call.
 */
public class BmNews280Manange {
    public static SDKCallBackListener<BaseEntity<Object>> loginListener;
    public static BMSwitchAccountCallBackListener switchAccountListener;

    public static void logininit(SDKCallBackListener<BaseEntity<Object>> listener) {
        loginListener = listener;
    }

    public static void switchAccountInit(BMSwitchAccountCallBackListener listener) {
        switchAccountListener = listener;
    }
}
