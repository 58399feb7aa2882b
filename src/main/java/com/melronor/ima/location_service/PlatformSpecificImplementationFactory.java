/*
 * Every call builds a new FusedLastLocationFinder for the given context.
 */
package com.melronor.ima.location_service;

import android.content.Context;

public class PlatformSpecificImplementationFactory {

    public static ILastLocationFinder getLastLocationFinder(Context context) {
        return new FusedLastLocationFinder(context);
    }
}
