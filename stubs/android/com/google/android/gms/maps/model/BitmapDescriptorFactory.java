/*
 * Stand-in for the Google Play services client (play-services-maps): BitmapDescriptorFactory.
 * The served client only hands on to the Google Play services app and its map renderer, which the
 * host lacks; this one keeps what it is given in plain fields. Only the members the app calls are kept.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
