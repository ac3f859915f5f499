package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;

/**
 * Stand-in (not AppLovin's code): the ad network behind the AppLovin MAX stand-in. What it answers
 * are plain values that a run can set; every answer comes on the main thread, as the real SDK's do.
 */
public final class StandInNetwork {
    public static final String NETWORK_NAME = "StandInNetwork";
    public static final long LOAD_MILLIS = 300;
    public static final long SHOW_MILLIS = 5000;
    public static final long BANNER_REFRESH_MILLIS = 10000;

    /** USD that one ad pays. */
    public static volatile double revenue = 0.002;
    /** When true, every load answers failed. */
    public static volatile boolean failLoads = false;
    /** When true, every ready ad that is shown answers that its display failed. */
    public static volatile boolean failDisplays = false;
    public static volatile AppLovinSdkConfiguration.ConsentFlowUserGeography geography =
            AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER;

    private StandInNetwork() {
    }

    /** The network's answer to one load: a new ad, or null where loads fail. */
    public static MaxAd fill(MaxAdFormat format, String adUnitId) {
        return failLoads ? null : new MaxAd(format, adUnitId, NETWORK_NAME, revenue);
    }

    public static MaxError noFill() {
        return new MaxError(204, "no fill");
    }

    public static void post(Runnable answer, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, delayMillis);
    }
}
