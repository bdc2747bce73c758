/*
 * One static listener slot with a raw type. setJiaLibInIt replaces the listener, and the slot
 * stays null until then.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * Holds the plugin lib notice listener of the host for the plugin to call.
 */
public class BmNewsLibManange {
    public static SDKCallBackListener jiaLibListener;

    public static void setJiaLibInIt(SDKCallBackListener listener) {
        jiaLibListener = listener;
    }
}
