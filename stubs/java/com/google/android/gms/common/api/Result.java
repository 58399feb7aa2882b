/*
 * Stand-in for Google Play services' Result, written for this project: the outcome of an API call.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
