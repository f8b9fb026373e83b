/*
 * Stand-in for the Google Play services client (play-services-location): FusedLocationProviderApi.
 * The served client only hands on to the Google Play services app, which the host lacks; this one
 * answers with the last location android.location.LocationManager knows (GPS or network, the newer),
 * or null. Only the members the app calls are kept; the PendingResult the real calls return is left
 * out.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, GoogleApiClient> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        // The location is the device's, so it is read from the application's LocationManager.
        LocationManager manager = (LocationManager) client.getContext().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or no such provider: nothing known from it
            }
        }
        return last;
    }

    /** Keeps the listener and hands it the last known location, if any, on the main looper. */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        checkConnected(client);
        listeners.put(listener, client);
        final Location location = getLastLocation(client);
        if (location == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.get(listener) == client && client.isConnected()) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        listeners.remove(listener);
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
        }
    }
}
