/*
 * Stand-in for the Google Play services client (play-services-maps): BitmapDescriptor.
 * The served client only hands on to the Google Play services app and its map renderer, which the
 * host lacks; this one keeps what it is given in plain fields. Only the members the app calls are kept.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Not in the real API: the drawable resource the descriptor was made from, for a run to read. */
    public int getResourceId() {
        return resourceId;
    }
}
