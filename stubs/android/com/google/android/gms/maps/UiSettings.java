/*
 * Stand-in for the Google Play services client (play-services-maps): UiSettings.
 * The served client only hands on to the Google Play services app and its map renderer, which the
 * host lacks; this one keeps the map state (markers, info window, camera) in plain fields that a run
 * can read. Only the members the app calls are kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
