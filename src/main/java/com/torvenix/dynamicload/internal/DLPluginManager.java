/*
 * Keeps one class loader per plugin package name and starts plugin screens by sending an intent to
 * DLProxyActivity. loadApk must run before startPluginActivity for the same package, because the
 * map is the only lookup. DLProxyActivity later reads the same map, and the orientation field,
 * through getInstance. The result is one of the START_RESULT codes, checked in order: package,
 * then class, then type.
 */
package com.torvenix.dynamicload.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.torvenix.utils.BmResourceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import dalvik.system.DexClassLoader;

/**
 * Loads plugin files and starts their screens in DLProxyActivity.
 */
public class DLPluginManager {
    public static final int START_RESULT_SUCCESS = 0;
    public static final int START_RESULT_NO_PKG = 1;
    public static final int START_RESULT_NO_CLASS = 2;
    public static final int START_RESULT_TYPE_ERROR = 3;

    /**
     * Built from the first caller's context, but only the application context is kept, so the
     * singleton holds no Activity.
     */
    private static DLPluginManager instance;
    private final Context context;
    private final Map<String, DLPluginPackage> packages = new HashMap<>();
    int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private DLPluginManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DLPluginManager getInstance(Context context) {
        if (instance == null) {
            instance = new DLPluginManager(context);
        }
        return instance;
    }

    /**
     * Returns the loaded package, or null when there is no file at apkPath.
     */
    public DLPluginPackage loadApk(String packageName, String apkPath) {
        if (!new File(apkPath).isFile()) {
            return null;
        }
        // The parent is the host's class loader, so classes the plugin shares with the host, such
        // as DLPlugin, resolve to the host's copies, and the cast in DLProxyActivity matches.
        ClassLoader loader = new DexClassLoader(apkPath, context.getDir("dex", Context.MODE_PRIVATE).getPath(), null, context.getClassLoader());
        DLPluginPackage pluginPackage = new DLPluginPackage(packageName, loader);
        // A second load under the same name replaces the map entry.
        packages.put(packageName, pluginPackage);
        return pluginPackage;
    }

    public DLPluginPackage getPackage(String packageName) {
        return packages.get(packageName);
    }

    /**
     * Checks the package, then the class, then its type, and returns the code of the first check
     * that fails; for example, an unknown package returns 1 before the class name is read.
     */
    public int startPluginActivity(Context context, DLIntent dlIntent) {
        DLPluginPackage pluginPackage = packages.get(dlIntent.getStringExtra(DLIntent.EXTRA_PLUGIN_PACKAGE));
        if (pluginPackage == null) {
            return START_RESULT_NO_PKG;
        }
        Class<?> clazz = BmResourceUtils.getClass(pluginPackage, dlIntent.getStringExtra(DLIntent.EXTRA_PLUGIN_CLASS));
        if (clazz == null) {
            return START_RESULT_NO_CLASS;
        }
        if (!DLPlugin.class.isAssignableFrom(clazz)) {
            return START_RESULT_TYPE_ERROR;
        }
        // The copy keeps both plugin extras and the caller's own extras; only the target changes,
        // to DLProxyActivity.
        Intent intent = new Intent(dlIntent).setClass(context, DLProxyActivity.class);
        if (!(context instanceof Activity)) {
            // Starting an Activity from a context that is not an Activity throws without this
            // flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return START_RESULT_SUCCESS;
    }

    /**
     * true: plugin screens in portrait, false: in landscape.
     */
    public void setVer(boolean ver) {
        orientation = ver ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
}
