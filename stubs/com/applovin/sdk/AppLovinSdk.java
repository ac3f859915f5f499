/*
 * A new instance replaces the old one whenever the application context differs, so each test's
 * application starts uninitialized.
 */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AppLovin MAX SDK's entry point (an ad service that can't be had here): one
 * instance per application, initialization answered through its listener on the main thread.
 */
public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final Context application;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private String mediationProvider;
    private volatile boolean initialized;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new AppLovinSdk(context.getApplicationContext());
        }
        return instance;
    }

    private AppLovinSdk(Context application) {
        this.application = application;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void initializeSdk(SdkInitializationListener listener) {
        StandInNetwork.post(() -> {
            initialized = true;
            listener.onSdkInitialized(new AppLovinSdkConfiguration(StandInNetwork.geography));
        }, StandInNetwork.LOAD_MILLIS);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * In this stub the debugger only logs, unlike the SDK, which opens its debugger screen.
     */
    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "mediation debugger shown, provider " + mediationProvider);
    }
}
