/*
 * Stand-in for the Google Play services client (play-services-location): LocationListener.
 * The served client only hands on to the Google Play services app, which the host lacks.
 * Only the members the app calls are kept.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
