/*
 * Runs one AppLovin MAX rewarded ad, without ad-policy gates and without locks. A lazily created
 * MaxRewardedAdContext holds the ad. tick counts its load delay down and calls loadAd directly,
 * and it skips while isPlaying is set. AdEvent records a granted reward in rewardState, which
 * hasReward reports and each showView resets, and it forwards display, hide, click and revenue
 * events to adEventListener. After onDestroy the context is torn down and every query returns
 * false.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.util.Log

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef

import java.util.concurrent.TimeUnit

import kotlin.math.pow

class MaxRewardedAdCtrl : MaxAdCtrl() {
    private val TAG = "MaxRewardedAdCtrl"

    /**
     * This is null until first use and after onDestroy, and ensureContextCreated rebuilds it only
     * while the controller is not destroyed.
     */
    private var currentContext: MaxRewardedAdContext? = null

    inner class RevenueEvent(
        private val context: MaxRewardedAdContext
    ) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            adEventListener?.onAdRevenuePaid(context, ad)
        }
    }

    inner class AdEvent(
        private val context: MaxRewardedAdContext
    ) : MaxRewardedAdListener {
        /**
         * A successful load clears the retry count, so the next failure starts the backoff at 2 s
         * again. A zero delay leaves tick nothing to do.
         */
        override fun onAdLoaded(ad: MaxAd) {
            context.nextLoadDelay = 0L
            context.loadRetryAttempt = 0
            Log.d(TAG, "onAdLoaded $ad")
        }

        override fun onAdDisplayed(ad: MaxAd) {
            Log.d(TAG, "onAdDisplayed $ad")
            adEventListener?.onAdDisplayed(context, ad)
        }

        override fun onAdHidden(ad: MaxAd) {
            Log.d(TAG, "onAdHidden $ad")
            // The next ad is requested right after a hide so another reward can be offered.
            // Clearing isPlaying lets tick resume its countdown.
            context.adView?.loadAd()
            context.isPlaying = false
            adEventListener?.onAdHidden(context, ad)
        }

        override fun onAdClicked(ad: MaxAd) {
            Log.d(TAG, "onAdClicked $ad")
            adEventListener?.onAdClicked(context, ad)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // tick skips while isPlaying is set, so clearing it here lets the retry below actually
            // run.
            context.isPlaying = false
            // Attempts 1, 2 and 3 give 2000, 4000 and 8000 ms. From attempt 6 on, the delay stays
            // at 64000 ms.
            context.loadRetryAttempt++

            // Exponential backoff, capped at 2^6 seconds
            val delayMillis = TimeUnit.SECONDS.toMillis(
                2.0.pow(6.coerceAtMost(context.loadRetryAttempt)).toLong()
            )
            context.nextLoadDelay = delayMillis
            Log.w(TAG, "onAdLoadFailed, retry:${context.loadRetryAttempt}, delay:${delayMillis}")

        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            Log.d(TAG, "onAdDisplayFailed $ad, error:$error")
            // The failed ad is used up: load the next one and end the show, as onAdHidden does.
            context.adView?.loadAd()
            context.isPlaying = false
        }

        override fun onRewardedVideoStarted(ad: MaxAd) {
            Log.d(TAG, "onRewardedVideoStarted $ad")

        }

        override fun onRewardedVideoCompleted(ad: MaxAd) {
            Log.d(TAG, "onRewardedVideoCompleted $ad")

        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            Log.d(TAG, "onUserRewarded $ad, $reward")
            // Only this callback grants the reward. hasReward reports it until the next showView
            // resets it to None.
            context.rewardState = RalvalorAdDef.RewardState.Yes
        }
    }

    private fun createRewardedAd(): MaxRewardedAdContext {
        val context = MaxRewardedAdContext(activity, RalvalorAdDef.AdType.video)
        val adView = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", activity)
        adView.setListener(AdEvent(context))
        adView.setRevenueListener(RevenueEvent(context))
        context.adView = adView
        return context
    }

    /**
     * The 1000 ms starting delay leaves the first load to tick instead of issuing it here.
     */
    private fun ensureContextCreated() {
        if (currentContext == null && !isDestroy) {
            currentContext = createRewardedAd().also {
                it.nextLoadDelay = TimeUnit.SECONDS.toMillis(1)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        currentContext?.let { destroyContext(it) }
        currentContext = null
    }

    /**
     * A second call, or a call made after the ad object is gone, returns at once.
     */
    private fun destroyContext(context: MaxRewardedAdContext) {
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

    fun showView() {
        if (isDestroy) {
            return
        }

        ensureContextCreated()
        currentContext?.let { showView(it) }
    }

    private fun showView(context: MaxRewardedAdContext) {
        if (context.isDestroy || context.adView == null) {
            return
        }

        context.adView?.let { adView ->
            val isReady = adView.isReady
            Log.d(TAG, "showRewardedAdView, ready:$isReady")

            // This is reset before the readiness check, so a previous reward is cleared even when
            // nothing is shown.
            context.rewardState = RalvalorAdDef.RewardState.None
            if(isReady) {
                context.adStartTime = System.currentTimeMillis()
                // Set before showAd; it pauses tick retries until onAdHidden, onAdDisplayFailed or
                // onAdLoadFailed clears it.
                context.isPlaying = true
                adView.showAd()
            }
        }
    }

    fun isReady() : Boolean {
        if (isDestroy) {
            return false
        }

        ensureContextCreated()
        return currentContext?.adView?.isReady == true
    }

    fun hasReward() : Boolean {
        if (isDestroy) {
            return false
        }

        ensureContextCreated()
        return currentContext?.rewardState == RalvalorAdDef.RewardState.Yes
    }

    fun isPlaying() : Boolean {
        if (isDestroy) {
            return false
        }

        ensureContextCreated()
        return currentContext?.isPlaying == true
    }

    /**
     * Only an ad that is not yet ready is scheduled. A delay of 1 is used up by the next unpaused
     * tick with a positive deltaTime.
     */
    override fun loadAd() {
        if (isDestroy) {
            return
        }

        ensureContextCreated()
        currentContext?.let { context ->
            if (context.adView != null &&
                !context.adView!!.isReady) {
                context.nextLoadDelay = 1
            }
        }
    }

    /**
     * Example: with nextLoadDelay 4000 and deltaTime 1000, the fourth unpaused tick reaches 0 and
     * calls loadAd on the calling thread. Ticks made while isPlaying is set do not count down.
     */
    private fun tick(context: MaxRewardedAdContext, deltaTime: Int) {
        if (context.isDestroy || context.adView == null) {
            return
        }

        if (context.isPlaying) {
            return
        }

        if (context.nextLoadDelay <= 0) {
            return
        }

        context.nextLoadDelay -= deltaTime

        if (context.nextLoadDelay <= 0) {
            context.nextLoadDelay = 0L
            Log.w(TAG, "tick, retry load ad")
            context.adView?.loadAd()
        }
    }

    override fun tick(deltaTime: Int) {
        super.tick(deltaTime)
        currentContext?.let { context ->
            tick(context, deltaTime)
        }
    }

}
