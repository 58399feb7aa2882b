/*
 * Stand-in for Google Play services' FusedLocationProviderClient, written for this project: the app only
 * declares a field of this type and never calls it, so the class is empty.
 */
package com.google.android.gms.location;

/**
 * This class is empty, while the real client has location methods.
 */
public class FusedLocationProviderClient {
}
