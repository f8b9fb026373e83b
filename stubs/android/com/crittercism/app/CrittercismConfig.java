/*
 * Stand-in for Crittercism crash reporting (the Crittercism agent): CrittercismConfig.
 * The served agent rejects the app's placeholder app id (IllegalArgumentException "Invalid appID"),
 * so the app could not start, and crash reporting is an outside service; this one keeps what it is
 * given and reports nothing. Only the members the app calls are kept.
 */
package com.crittercism.app;

public class CrittercismConfig {
    private boolean logcatReportingEnabled;

    public CrittercismConfig() {
    }

    public void setLogcatReportingEnabled(boolean enabled) {
        logcatReportingEnabled = enabled;
    }

    public boolean isLogcatReportingEnabled() {
        return logcatReportingEnabled;
    }
}
