/*
 * Stand-in for the Google Play services client (play-services-maps): CameraPosition.
 * The served client only hands on to the Google Play services app and its map renderer, which the
 * host lacks; this one keeps what it is given in plain fields. Only the members the app calls are kept.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
