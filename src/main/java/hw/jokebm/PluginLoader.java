/*
 * Chooses between loading the cached plugin file and fetching it: downloadPlugin loads when the
 * file exists and otherwise hands the work to PluginHelper. loadPlugin registers the file with
 * DLPluginManager. The static gameId, set by setGameId, is the id in every fetch error report.
 * isFirstLoadPlugin is the shared flag: loadPlugin sets it and onPluginError clears it.
 */
package hw.jokebm;

import android.content.Context;
import android.util.Log;

import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.OnBackListener;

import java.io.File;

/**
 * Fetches, caches and loads the plugin file; the plugin server's address is the string "plugin_url" in the
 * "hostmain" preferences.
 */
public class PluginLoader {
    /**
     * True once the plugin is loaded in this process.
     */
    public static boolean isFirstLoadPlugin = false;
    private static final PluginLoader instance = new PluginLoader();
    static int gameId;

    public static PluginLoader getInstance() {
        return instance;
    }

    static File pluginFile(Context context) {
        // Lives in the app's private plugin directory, named BMApi.pluginPkg plus .apk; getDir
        // creates the directory when it is missing.
        return new File(context.getDir("plugin", Context.MODE_PRIVATE), BMApi.pluginPkg + ".apk");
    }

    public static void preparePlugin(Context context, OnBackListener<Boolean> listener) {
        // this login's fetch counts its -100 messages from zero
        BMApi.httpAndDownloadApkTime = 0;
        listener.onBack(true);
    }

    public static void setGameId(int id) {
        gameId = id;
    }

    /**
     * Calls back 1 when the plugin file is loaded, 0 when there is none.
     */
    public void loadPlugin(Context context, OnBackListener<Integer> listener) {
        // loadApk returns null only when the file is absent, so a callback of 0 here means there
        // is no file.
        if (DLPluginManager.getInstance(context).loadApk(BMApi.pluginPkg, pluginFile(context).getPath()) == null) {
            listener.onBack(0);
            return;
        }
        isFirstLoadPlugin = true;
        listener.onBack(1);
    }

    /**
     * Loads a plugin file cached by an earlier fetch; otherwise fetches it, and BMApi's messageHandler loads it.
     */
    public void downloadPlugin(Context context, OnBackListener<Integer> listener) {
        if (pluginFile(context).isFile()) {
            // The listener then gets 1 or 0 at once, before downloadPlugin returns.
            loadPlugin(context, listener);
            return;
        }
        BMApi.instance.pluginHelper = new PluginHelper(context);
        // fetch calls the listener only on failure; success is signalled through the -100
        // messages.
        BMApi.instance.pluginHelper.fetch(listener);
    }

    /**
     * There is no report server: the report goes to the log.
     */
    public static void reportError(int gameId, int type, String msg) {
        Log.e("com.torvenix.bm", "reportError gameId:" + gameId + " type:" + type + " msg:" + msg);
    }

    /**
     * Drops the cached plugin file, so that the next start fetches it again.
     */
    public static void onPluginError(Context context) {
        pluginFile(context).delete();
        isFirstLoadPlugin = false;
    }
}
