/*
 * Installs one process-wide default uncaught-exception handler that logs a crash through
 * PluginLoader.reportError with type 2 and then passes the crash to the handler it replaced. Call
 * getInstance before init; init can then run any number of times.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import android.content.Context;
import android.util.Log;

import hw.jokebm.PluginLoader;

/**
 * Reports an uncaught exception with the game id, then hands it on to the handler that was there before.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created once; later getInstance calls return it and ignore their gameId, so the first id
     * passed is the one that stays.
     */
    private static MyCrashHandler instance;
    private final int gameId;
    /**
     * Set only when init installs this handler; it is null when no default handler existed, and
     * then nothing runs after the report.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    private MyCrashHandler(int gameId) {
        this.gameId = gameId;
    }

    public static synchronized MyCrashHandler getInstance(int gameId) {
        if (instance == null) {
            instance = new MyCrashHandler(gameId);
        }
        return instance;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // init runs at each newInstance; the handler must not become its own predecessor.
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        PluginLoader.reportError(gameId, 2, Log.getStackTraceString(throwable));
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
