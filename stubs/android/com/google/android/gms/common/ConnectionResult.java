/*
 * Stand-in for the Google Play services client (play-services-base): ConnectionResult.
 * The served client only hands on to the Google Play services app, which the host lacks.
 * Only the members the app calls are kept.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }
}
