/*
 * Stand-in for the Google Play services client (play-services-maps): OnMapReadyCallback.
 * The served client only hands on to the Google Play services app and its map renderer, which the
 * host lacks; this one keeps the map state (markers, info window, camera) in plain fields that a run
 * can read. Only the members the app calls are kept.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
