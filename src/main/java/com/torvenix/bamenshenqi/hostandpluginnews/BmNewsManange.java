/*
 * One static slot for the pay listener. payInit overwrites any earlier listener, and the field
 * stays null until payInit runs.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;

/**
 * Holds the pay result listener of the host for the plugin to call.
 */
public class BmNewsManange {
    public static SDKCallBackListener<BaseEntity<Object>> payListener;

    public static void payInit(SDKCallBackListener<BaseEntity<Object>> listener) {
        payListener = listener;
    }
}
