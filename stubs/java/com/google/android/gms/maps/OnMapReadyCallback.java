/*
 * Stand-in for Google Maps' OnMapReadyCallback, written for this project: told when a MapFragment's map
 * is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
