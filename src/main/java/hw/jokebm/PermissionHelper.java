/*
 * Builds a permission request in three steps: with, then permissions, then request. request adds a
 * fragment with no view that asks Android. When the answer comes, the fragment removes itself and
 * sorts the names into refused and no-longer-asked lists for the PermissionCallback.
 * hasPermissions checks without asking.
 */
package hw.jokebm;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.torvenix.sdk.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android for permissions; a headless fragment receives the answer.
 */
public class PermissionHelper {
    static final String FRAGMENT_TAG = "hw.jokebm.PermissionHelper";
    private final Activity activity;
    private String[] permissions;

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true for an empty list, and stops at the first permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Set permissions before this call; the fragment takes the array as it is.
     */
    public void request(PermissionCallback callback) {
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        // With commitAllowingStateLoss a request still goes out after the Activity has saved its
        // state, where commit would throw. The fragment's onCreate runs when the transaction
        // executes.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {
        String[] permissions;
        PermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // kept with its callback when the game's Activity is recreated while Android asks
            setRetainInstance(true);
            // The result handler does not check request code 1.
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] asked, int[] grantResults) {
            List<String> refused = new ArrayList<>();
            List<String> noAsk = new ArrayList<>();
            // Walks asked and grantResults by the same index. For example, both storage names
            // denied with -1 give two refused names and false for allPermissionsGranted.
            for (int i = 0; i < asked.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    refused.add(asked[i]);
                    // A refused name with no rationale to show is one Android will not ask for
                    // again, so it also goes to noAsk.
                    if (!shouldShowRequestPermissionRationale(asked[i])) {
                        noAsk.add(asked[i]);
                    }
                }
            }
            // Removed before the callback, so each request runs in its own fragment and none stays
            // behind.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            callback.onResult(refused.isEmpty(), asked, refused.toArray(new String[0]), noAsk.toArray(new String[0]));
        }
    }
}
