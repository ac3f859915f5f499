/*
 * Runs one AppLovin MAX interstitial ad. A single context holding the ad object is created on the
 * first query, show or load call. tick counts down that context's load delay and fires loadAd when
 * it runs out. AdEvent resets the delay when a load succeeds and sets an exponential retry delay
 * when one fails. It reloads after a hide or a display failure and forwards display, hide and
 * revenue events to adEventListener. isReady adds two RalvalorAdPolicy gates, a cool-down after a
 * close and a minimum level, and after onDestroy the context is torn down and not rebuilt.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.util.Log

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdPolicy

import java.util.concurrent.TimeUnit

import kotlin.math.pow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MaxInterstitialsAdCtrl(val adPolicy: RalvalorAdPolicy) : MaxAdCtrl() {
    private val TAG = "MaxInterstitialsAdCtrl"

    /**
     * This is the one live ad context. It is null before first use and after onDestroy, and
     * ensureContextCreated rebuilds it only while the controller is not destroyed.
     */
    private var currentContext: MaxInterstitialsAdContext? = null

    override fun onDestroy() {
        super.onDestroy()
        currentContext?.let { destroy(it) }
        currentContext = null
    }

    private fun createInterstitialAd(): MaxInterstitialsAdContext {
        val context = MaxInterstitialsAdContext(activity, RalvalorAdDef.AdType.interstitials)
        val adView = MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", activity)
        adView.setListener(AdEvent(context))
        adView.setRevenueListener(RevenueEvent(context))
        context.adView = adView
        return context
    }

    /**
     * Every public entry point calls this first. The starting 1000 ms delay means no load is
     * issued here; tick issues it once enough deltaTime has been subtracted.
     */
    private fun ensureContextCreated() {
        if (currentContext == null && !isDestroy) {
            currentContext = createInterstitialAd().also {
                it.nextLoadDelay = TimeUnit.SECONDS.toMillis(1)
            }
        }
    }

    /**
     * The guard makes a second call, or a call on a context whose ad object is gone, do nothing.
     * Dropping adView makes later ticks and shows return early.
     */
    private fun destroy(context: MaxInterstitialsAdContext) {
        Log.d(TAG, "destroyContext")
        if (context.adView == null || context.isDestroy) {
            return
        }
        context.requestViewAction = RalvalorAdDef.RequestViewAction.None
        context.isDestroy = true
        context.adView?.destroy()
        context.adView = null
        Log.d(TAG, "context is destroyed")

    }

    inner class AdEvent(
        private val context: MaxInterstitialsAdContext,
    ) : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            // nextLoadDelay and retryAttempt are written under the context's monitor here, in
            // onAdLoadFailed, in loadAd and in tick. A zero delay leaves tick nothing to schedule.
            synchronized(context) {
                context.nextLoadDelay = 0L
                context.retryAttempt = 0
            }
            Log.d(TAG, "onAdLoaded $ad")
        }

        override fun onAdDisplayed(ad: MaxAd) {
            Log.d(TAG, "onAdDisplayed $ad")
            adEventListener?.onAdDisplayed(context, ad)
        }

        override fun onAdHidden(ad: MaxAd) {
            Log.d(TAG, "onAdHidden $ad")
            // The shown ad is used up, so the next one is requested at once. The close time
            // stamped next arms the cool-down rule in isReady.
            context.adView?.loadAd()
            adPolicy.interstitialLastTimeCloseAd = System.nanoTime()
            adPolicy.interstitialStartLevelCount = 0
            context.isShow = false
            adEventListener?.onAdHidden(context, ad)
        }

        override fun onAdClicked(ad: MaxAd) {
            Log.d(TAG, "onAdClicked $ad")
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            synchronized(context) {
                // The first failure gives 2^1 = 2 s, or 2000 ms, and the fourth gives 16000 ms.
                // From the sixth failure on, the exponent stays at 6, giving 64000 ms, which tick
                // counts down before reloading.
                context.retryAttempt++
                // Exponential backoff, capped at 2^6 seconds
                val delayMillis = TimeUnit.SECONDS.toMillis(
                    2.0.pow(6.coerceAtMost(context.retryAttempt)).toLong()
                )

                context.nextLoadDelay = delayMillis
                Log.w(TAG, "onAdLoadFailed, retry:${context.retryAttempt}, delay:${delayMillis}")
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            Log.d(TAG, "onAdDisplayFailed $ad, error:$error")
            // The failed ad is used up: load the next one and end the show, as onAdHidden does.
            context.adView?.loadAd()
            context.isShow = false
        }
    }

    inner class RevenueEvent(
        private val context: MaxInterstitialsAdContext,
    ) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            adEventListener?.onAdRevenuePaid(context, ad)
        }
    }

    fun showView() {
        ensureContextCreated()

        currentContext?.let { context ->
            if (context.isDestroy || context.adView == null) {
                return
            }

            context.adView?.let { adView ->
                val isReady = adView.isReady
                Log.d(TAG, "showInterstitialView, ready:$isReady")
                if(isReady) {
                    context.adStartTime = System.currentTimeMillis()
                    context.isShow = true
                    adView.showAd()
                }
            }
        }
    }

    fun isShow() : Boolean {
        if (isDestroy) {
            return false
        }

        ensureContextCreated()
        return currentContext?.isShow == true
    }

    fun isReady() : Boolean {
        if (isDestroy) {
            return false
        }

        ensureContextCreated()

        // Block interstitials for 151 seconds after the last one was closed, within the first levels
        val isLevelBan = adPolicy.enableInterstitialTimeCheck &&
                adPolicy.interstitialLastTimeCloseAd > 0 &&
                adPolicy.interstitialStartLevelCount <= 2 &&
                TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - adPolicy.interstitialLastTimeCloseAd) in 0 until 151
        // Example: a close 100 s ago with a start-level count of 1 blocks the ad, but at 151 s, or
        // with a count of 3, it does not. A close stamp of 0 turns this rule off.
        if(isLevelBan) {
            return false
        }

        if (adPolicy.enableInterstitialLevelCheck && adPolicy.level < adPolicy.interstitialLevel) {
            return false
        }

        return currentContext?.adView?.isReady == true
    }

    /**
     * Only an ad that is not ready is scheduled. A delay of 1 is used up by the next tick with a
     * positive deltaTime.
     */
    override fun loadAd() {
        super.loadAd()
        ensureContextCreated()
        currentContext?.let { context ->
            if (context.adView != null &&
                !context.adView!!.isReady) {
                synchronized(context) {
                    context.nextLoadDelay = 1
                }
            }
        }
    }

    /**
     * Example: with nextLoadDelay 1000 and deltaTime 16, the 63rd call drops the delay to -8 and
     * clamps it to 0. That call then launches loadAd on the IO dispatcher through coroutineScope.
     */
    private fun tick(context: MaxInterstitialsAdContext, deltaTime: Int) {
        if (context.isDestroy || context.adView == null) {
            return
        }

        if (context.nextLoadDelay <= 0) {
            return
        }

        var isTimeToLoad = false
        synchronized(context) {
            context.nextLoadDelay -= deltaTime

            if (context.nextLoadDelay <= 0) {
                context.nextLoadDelay = 0L
                isTimeToLoad = true
            }
        }

        if(isTimeToLoad) {
            Log.w(TAG, "tick, retry load ad")
            coroutineScope.launch(Dispatchers.IO) {
                context.adView?.loadAd()
            }
        }
    }

    override fun tick(deltaTime: Int) {
        super.tick(deltaTime)
        val activeContext = currentContext ?: return

        tick(activeContext, deltaTime)
    }

}
