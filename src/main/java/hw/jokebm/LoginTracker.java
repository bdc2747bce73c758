/*
 * A synchronized counter, so calls from several threads each count; it starts at zero with the
 * process.
 */
package hw.jokebm;

import android.util.Log;

/**
 * Counts the successful logins of this process.
 */
public class LoginTracker {
    private static int loginCount;

    public static synchronized void trackLogin() {
        loginCount++;
        Log.i("com.torvenix.bm", "login count:" + loginCount);
    }
}
