/*
 * Stand-in for Google Maps' CameraUpdate, written for this project: a camera move, either to a target and
 * zoom level or by a relative zoom amount.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
