/*
 * Matches no SDK class: each instance holds at most one ready ad, and showing it clears the ad, so
 * every show needs a new load.
 */
package com.applovin.mediation.ads;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.StandInNetwork;

/**
 * Stand-in (not AppLovin's code): the load and show cycle that the interstitial and rewarded
 * stand-ins share. A load answers on the main thread; showing a ready ad reports it displayed and
 * paid, and hidden when it ends, or that its display failed.
 */
abstract class StandInFullscreenAd {
    private final MaxAdFormat format;
    private final String adUnitId;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean loading;
    private volatile boolean destroyed;

    StandInFullscreenAd(MaxAdFormat format, String adUnitId) {
        this.format = format;
        this.adUnitId = adUnitId;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /** Called from any thread; ignored while a load runs or an ad is ready. */
    public synchronized void loadAd() {
        if (loading || loadedAd != null || destroyed) {
            return;
        }
        loading = true;
        StandInNetwork.post(this::answerLoad, StandInNetwork.LOAD_MILLIS);
    }

    private void answerLoad() {
        MaxAd ad = StandInNetwork.fill(format, adUnitId);
        synchronized (this) {
            loading = false;
            if (destroyed) {
                return;
            }
            loadedAd = ad;
        }
        if (ad == null) {
            listener.onAdLoadFailed(adUnitId, StandInNetwork.noFill());
        } else {
            listener.onAdLoaded(ad);
        }
    }

    public synchronized boolean isReady() {
        return loadedAd != null;
    }

    public void showAd() {
        MaxAd ad;
        synchronized (this) {
            ad = loadedAd;
            loadedAd = null;
        }
        if (ad == null) {
            Log.w("StandInFullscreenAd", "showAd: no ad is ready for " + adUnitId);
            return;
        }
        if (StandInNetwork.failDisplays) {
            StandInNetwork.post(() -> listener.onAdDisplayFailed(ad, new MaxError(-23, "display failed")), 0);
            return;
        }
        StandInNetwork.post(() -> {
            if (destroyed) {
                return;
            }
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            onShowStarted(ad);
        }, 0);
        StandInNetwork.post(() -> {
            if (destroyed) {
                return;
            }
            onShowEnded(ad);
            listener.onAdHidden(ad);
        }, StandInNetwork.SHOW_MILLIS);
    }

    void onShowStarted(MaxAd ad) {
    }

    void onShowEnded(MaxAd ad) {
    }

    public synchronized void destroy() {
        destroyed = true;
        loadedAd = null;
    }
}
