package com.applovin.sdk;

/**
 * Stand-in for the AppLovin MAX SDK's settings: only the verbose-logging switch.
 */
public class AppLovinSdkSettings {
    private boolean verboseLogging;

    public boolean isVerboseLogging() {
        return verboseLogging;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}
