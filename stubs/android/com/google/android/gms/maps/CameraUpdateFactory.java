/*
 * Stand-in for the Google Play services client (play-services-maps): CameraUpdateFactory.
 * The served client only hands on to the Google Play services app and its map renderer, which the
 * host lacks; this one keeps the map state (markers, info window, camera) in plain fields that a run
 * can read. Only the members the app calls are kept.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
