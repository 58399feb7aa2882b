/*
 * Stand-in for Crashlytics' CrashlyticsCore, written for this project: the core kit of the crash-report
 * service stand-in (no network, no reports).
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    private CrashlyticsCore() {
    }

    public static class Builder {
        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
