// Stand-in for the plugin's sign-in screen (the sign-in service is not rebuilt); tests only.
// Signs in a local guest account: its uid is kept in this stand-in's preferences, each login gets a new code.
package com.torvenix.plugin.mvp.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmNewInfoEntity;
import com.torvenix.dynamicload.internal.DLPlugin;

import java.util.Random;
import java.util.UUID;

public class BmLoginActiivty implements DLPlugin {
    public static final String PREFS = "stub_plugin_guest";

    @Override
    public void onCreate(Activity proxy, Bundle savedInstanceState) {
        SharedPreferences prefs = proxy.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int uid = prefs.getInt("uid", 0);
        if (uid == 0) {
            uid = 10000 + new Random().nextInt(90000);
            prefs.edit().putInt("uid", uid).apply();
        }
        String code = UUID.randomUUID().toString();
        BmNews280Manange.loginListener.onSccueess(new BaseEntity<Object>(256, new BmNewInfoEntity(code, uid, false, "")));
        proxy.finish();
    }
}
