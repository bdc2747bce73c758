// Stand-in for the plugin's entry class (the sign-in and billing service is not rebuilt); tests only.
package com.torvenix.plugin.mvp;

import android.content.Context;
import android.os.Bundle;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsLibManange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;

import java.util.Map;

public class BmPluginInIt {
    public static int gameId;
    public static Map<String, String> params;
    public static int logOutCount;
    public static Bundle gameUserInfo;
    public static String serviceInfo;

    public void init(Context context, int gameId, String str, Map<String, String> params, boolean test) {
        BmPluginInIt.gameId = gameId;
        BmPluginInIt.params = params;
        if (BmNewsLibManange.jiaLibListener != null) {
            BmNewsLibManange.jiaLibListener.onSccueess(new BaseEntity<Object>(1, null));
        }
    }

    public static void logOut() {
        logOutCount++;
    }

    public static void reportGameUserInfo(Bundle bundle) {
        gameUserInfo = bundle;
    }

    public static void reportServiceInfo(String info) {
        serviceInfo = info;
    }

    /** Stands for the player's switch of account in the plugin's screen. */
    public static void switchAccount() {
        BmNews280Manange.switchAccountListener.onSwitchAccount();
    }
}
