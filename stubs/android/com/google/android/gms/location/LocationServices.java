/*
 * Stand-in for the Google Play services client (play-services-location): LocationServices.
 * The served client only hands on to the Google Play services app, which the host lacks.
 * Only the members the app calls are kept.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
