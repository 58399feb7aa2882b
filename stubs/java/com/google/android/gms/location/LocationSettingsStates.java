/*
 * Stand-in for Google Play services' LocationSettingsStates, written for this project: an opaque value
 * (the app reads no member of it).
 */
package com.google.android.gms.location;

/**
 * This class is empty, while the real class reports each location setting's state.
 */
public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
