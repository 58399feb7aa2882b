/*
 * Stand-in for Google Maps' BitmapDescriptor, written for this project: names the drawable resource of a
 * marker icon.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
