/*
 * Stand-in for Google Play services' Api, written for this project: an opaque token naming an API that
 * is added to a GoogleApiClient (only LocationServices.API exists).
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
