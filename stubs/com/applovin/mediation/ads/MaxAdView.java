package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.sdk.StandInNetwork;

/**
 * Stand-in for the AppLovin MAX SDK's banner view. A load answers on the main thread; while auto
 * refresh runs, the banner pays for its ad whenever it is visible and loads a new one every
 * refresh period.
 */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;
    private boolean loading;
    private boolean destroyed;
    private int refreshRun;
    private boolean refreshing;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /**
     * Unlike AppLovin MAX, whose banners refresh on their own once loaded, this stub refreshes
     * only after startAutoRefresh is called.
     */
    public void loadAd() {
        if (loading || destroyed) {
            return;
        }
        loading = true;
        StandInNetwork.post(() -> {
            loading = false;
            if (destroyed) {
                return;
            }
            MaxAd filled = StandInNetwork.fill(MaxAdFormat.BANNER, adUnitId);
            if (filled == null) {
                listener.onAdLoadFailed(adUnitId, StandInNetwork.noFill());
                return;
            }
            ad = filled;
            listener.onAdLoaded(ad);
            if (refreshing) {
                payIfShown();
            }
        }, StandInNetwork.LOAD_MILLIS);
    }

    public void startAutoRefresh() {
        refreshing = true;
        int run = ++refreshRun;
        payIfShown();
        scheduleRefresh(run);
    }

    public void stopAutoRefresh() {
        refreshing = false;
        refreshRun++;
    }

    private void scheduleRefresh(int run) {
        StandInNetwork.post(() -> {
            if (run == refreshRun && !destroyed) {
                loadAd();
                scheduleRefresh(run);
            }
        }, StandInNetwork.BANNER_REFRESH_MILLIS);
    }

    private void payIfShown() {
        if (ad != null && getVisibility() == VISIBLE && revenueListener != null) {
            revenueListener.onAdRevenuePaid(ad);
        }
    }

    public void destroy() {
        destroyed = true;
        stopAutoRefresh();
    }
}
