/*
 * Stand-in for Google Play services' ConnectionResult (not served for this old API), written for this app.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Null: the stand-in has no screen that could resolve an error. */
    public PendingIntent getResolution() {
        return resolution;
    }
}
