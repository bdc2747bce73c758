/*
 * A proxy Activity that applies the manager's orientation, looks up the plugin class named in its
 * intent and hands itself to that class's onCreate.
 */
package com.torvenix.dynamicload.internal;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.torvenix.utils.BmResourceUtils;

/**
 * Hosts a plugin screen: the screen gets this Activity, and with it the extras of its DLIntent.
 */
public class DLProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLPluginManager manager = DLPluginManager.getInstance(this);
        // Set before the plugin's onCreate, so the screen starts in the orientation from the last
        // setVer.
        setRequestedOrientation(manager.orientation);
        String className = getIntent().getStringExtra(DLIntent.EXTRA_PLUGIN_CLASS);
        Class<?> clazz = BmResourceUtils.getClass(manager.getPackage(getIntent().getStringExtra(DLIntent.EXTRA_PLUGIN_PACKAGE)), className);
        // When the package or class is missing, clazz is null and the NullPointerException lands
        // in this catch; a failed cast or constructor lands here too, and the screen finishes.
        try {
            ((DLPlugin) clazz.getDeclaredConstructor().newInstance()).onCreate(this, savedInstanceState);
        } catch (Exception e) {
            Log.e("com.torvenix.bm", "DLProxyActivity cannot start " + className + ": " + e);
            finish();
        }
    }
}
