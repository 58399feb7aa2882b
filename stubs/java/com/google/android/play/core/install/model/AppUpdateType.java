/*
 * Stand-in for Play Core's AppUpdateType, written for this project: the kinds of in-app update.
 */
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;
}
