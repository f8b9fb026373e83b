/*
 * Stand-in for Crittercism crash reporting (the Crittercism agent): Crittercism.
 * The served agent rejects the app's placeholder app id (IllegalArgumentException "Invalid appID"),
 * so the app could not start, and crash reporting is an outside service; this one keeps what it is
 * given and reports nothing. Only the members the app calls are kept.
 */
package com.crittercism.app;

import android.content.Context;

public final class Crittercism {
    private static String appId;
    private static CrittercismConfig config;

    private Crittercism() {
    }

    public static synchronized void initialize(Context context, String appID, CrittercismConfig crittercismConfig) {
        appId = appID;
        config = crittercismConfig;
    }
}
