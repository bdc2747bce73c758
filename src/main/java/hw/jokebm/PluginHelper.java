/*
 * Downloads the plugin from the plugin_url preference into a temporary file on its own thread.
 * onDownloadComplete then moves that file into the plugin file's place. The URL is read on the
 * caller's thread, the network and disk work run on the new thread, and the failure callback is
 * posted to the main looper. fetch must finish writing before onDownloadComplete is called.
 */
package hw.jokebm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.OnBackListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Fetches the plugin file on a worker thread; the HTTP answer and the written file each send -100 to
 * BMApi's messageHandler.
 */
public class PluginHelper {
    private final Context context;
    /**
     * Sits next to the plugin file, so a partial download never sits at the plugin file's path,
     * where downloadPlugin would take it as cached.
     */
    private final File tempFile;

    public PluginHelper(Context context) {
        this.context = context;
        this.tempFile = new File(PluginLoader.pluginFile(context).getPath() + ".tmp");
    }

    /**
     * A failed fetch is reported and calls back 0 on the main thread.
     */
    void fetch(final OnBackListener<Integer> listener) {
        final String url = context.getSharedPreferences("hostmain", Context.MODE_PRIVATE).getString("plugin_url", null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing plugin_url makes this throw as well, and the catch below reports
                    // it.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    BMApi.instance.lastHttpTime = System.currentTimeMillis();
                    BMApi.instance.messageHandler.sendEmptyMessage(-100);
                    try (InputStream in = connection.getInputStream()) {
                        // REPLACE_EXISTING overwrites a temp file left by an earlier failed fetch
                        // instead of throwing.
                        Files.copy(in, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    BMApi.instance.lastDownloadTime = System.currentTimeMillis();
                    // Sent only after the stream is closed, so by then the temp file is complete.
                    BMApi.instance.messageHandler.sendEmptyMessage(-100);
                } catch (Exception e) {
                    // Uses the gameId set through PluginLoader.setGameId; it is 0 until that call.
                    PluginLoader.reportError(PluginLoader.gameId, 3, "plugin fetch from " + url + " failed: " + e);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBack(0);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The fetched file takes the plugin file's place.
     */
    public void onDownloadComplete() {
        File pluginFile = PluginLoader.pluginFile(context);
        tempFile.renameTo(pluginFile);
        // from Android 14 on, a code file that can be written is not loaded
        pluginFile.setReadOnly();
    }
}
