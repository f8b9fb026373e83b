/*
 * Stand-in for the Google Play services client (play-services-maps): Marker.
 * The served client only hands on to the Google Play services app and its map renderer, which the
 * host lacks; this one keeps what it is given in plain fields. Only the members the app calls are kept.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private View infoWindow;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    /** Not in the real API: the icon the marker was added with, for a run to read. */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    /**
     * Asks the map's info-window adapter for the window (getInfoWindow, else getInfoContents) and
     * keeps it; the map's other windows close, as only one is shown at a time.
     */
    public void showInfoWindow() {
        for (Marker other : map.getMarkers()) {
            other.hideInfoWindow();
        }
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            infoWindow = adapter.getInfoWindow(this);
            if (infoWindow == null) {
                infoWindow = adapter.getInfoContents(this);
            }
        }
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }

    /** Not in the real API: the shown info window's view, or null, for a run to read. */
    public View getInfoWindow() {
        return infoWindow;
    }
}
