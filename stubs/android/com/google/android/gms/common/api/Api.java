/*
 * Stand-in for the Google Play services client (play-services-base): Api, the token naming an API
 * that a GoogleApiClient is built with. The served client only hands on to the Google Play services
 * app, which the host lacks. Only the members the app calls are kept.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
