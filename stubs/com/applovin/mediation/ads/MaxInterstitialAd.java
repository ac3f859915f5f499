package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

/**
 * Stand-in for the AppLovin MAX SDK's interstitial ad.
 */
public class MaxInterstitialAd extends StandInFullscreenAd {
    /**
     * This stub ignores the activity, which AppLovin MAX uses to show the ad.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(MaxAdFormat.INTERSTITIAL, adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        setAdListener(listener);
    }
}
