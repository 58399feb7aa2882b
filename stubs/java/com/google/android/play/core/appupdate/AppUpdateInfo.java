/*
 * Stand-in for Play Core's AppUpdateInfo, written for this project: the app store's answer; when an update
 * is available, both update types are allowed.
 */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        // The type is ignored here, while the real one checks each type.
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
