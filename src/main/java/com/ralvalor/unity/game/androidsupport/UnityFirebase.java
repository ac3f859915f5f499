/*
 * Forwards analytics to Firebase Analytics through one shared instance. onCreate must run with the
 * application before any logging, because every log method uses m_firebaseAnalytics, which stays
 * null until then. logImpression and logTotalAdsRevenue each build a Bundle of parameters and send
 * it through the private logEvent. That logEvent also writes a debug line under TAG, and the tests
 * read those lines to check what was sent.
 */
package com.ralvalor.unity.game.androidsupport;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Singleton over Firebase Analytics, started by GameApplication. The ad trackers log through it,
 * and Unity hands it its listener through AndroidWithUnity.setFirebaseCallback.
 */
public class UnityFirebase {
    /**
     * Implemented on Unity's side.
     */
    public interface OnFirebaseListener {
    }

    private static final UnityFirebase ourInstance = new UnityFirebase();

    public static UnityFirebase getInstance() {
        return ourInstance;
    }

    /**
     * Tag for every debug line written here; the tests look up log output by this exact text, so
     * changing it breaks their lookups.
     */
    static String TAG = "UnityFirebase";

    private FirebaseAnalytics m_firebaseAnalytics;

    private OnFirebaseListener m_callback;

    private UnityFirebase() {
    }

    public void onCreate(Application application) {
        m_firebaseAnalytics = FirebaseAnalytics.getInstance(application);
    }

    public void setCallback(OnFirebaseListener listener) {
        m_callback = listener;
    }

    /**
     * One paid ad impression, as Firebase's own ad_impression event.
     */
    public void logImpression(String platform, String network, String format, String currency,
                              String adUnit, double value) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.AD_PLATFORM, platform);
        params.putString(FirebaseAnalytics.Param.AD_SOURCE, network);
        params.putString(FirebaseAnalytics.Param.AD_FORMAT, format);
        params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, adUnit);
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        params.putDouble(FirebaseAnalytics.Param.VALUE, value);
        // Logged under Firebase's standard ad_impression name, so the tests find it by the text
        // "logEvent ad_impression" and its parameters.
        logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params);
    }

    /**
     * The revenue gathered up to one threshold, e.g. name "001" for 0.1 USD.
     */
    public void logTotalAdsRevenue(String name, float value, String currency) {
        Bundle params = new Bundle();
        params.putDouble(FirebaseAnalytics.Param.VALUE, value);
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        // The event name is the prefix plus the given name, so name "001" gives
        // Total_Ads_Revenue_001; the float value is widened to double.
        logEvent("Total_Ads_Revenue_" + name, params);
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, "setUserProperty " + name + "=" + value);
        m_firebaseAnalytics.setUserProperty(name, value);
    }

    public void logEvent(String name) {
        // Sends the event with a null Bundle, that is, with no parameters.
        logEvent(name, null);
    }

    private void logEvent(String name, Bundle params) {
        Log.d(TAG, "logEvent " + name + " " + params);
        m_firebaseAnalytics.logEvent(name, params);
    }
}
