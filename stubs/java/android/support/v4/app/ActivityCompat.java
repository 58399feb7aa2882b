/*
 * Stand-in for the support library's android.support.v4.app.ActivityCompat: a small working
 * replacement on the framework, written for this project (delegations to Activity; before
 * API 23 the result is the install-time grant, delivered on the main looper).
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    protected ActivityCompat() {
    }

    public static void requestPermissions(final Activity activity, final String[] permissions,
                                          final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int[] results = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    results[i] = checkSelfPermission(activity, permissions[i]);
                }
                // This is called on any Activity, unlike the support library, which calls it only
                // on an OnRequestPermissionsResultCallback.
                activity.onRequestPermissionsResult(requestCode, permissions, results);
            }
        });
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }
}
