/*
 * Stand-in for Play Core's AppUpdateManagerFactory, written for this project: the app store is a stand-in
 * that answers "no update available" (UPDATE_NOT_AVAILABLE, delivered on the main looper). Only a test's
 * own call to reportUpdateAvailable(true) makes it report one; the update flow then starts the system's
 * app-details screen for result with the caller's request code and returns true.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public final class AppUpdateManagerFactory {
    private static volatile boolean updateAvailable;

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return new Task<AppUpdateInfo>(new AppUpdateInfo(updateAvailable
                        ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE));
            }

            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity,
                                                    int requestCode) {
                if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                        || !info.isUpdateTypeAllowed(appUpdateType)) {
                    return false;
                }
                activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null)), requestCode);
                return true;
            }
        };
    }

    /**
     * Test hook (not in the real library): makes the app store stand-in report an update (true) or none
     * (false, the default). It is static state: a test that sets it should reset it.
     */
    public static void reportUpdateAvailable(boolean available) {
        updateAvailable = available;
    }
}
