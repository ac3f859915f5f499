/*
 * Drives one AppLovin MAX banner from a periodic tick instead of acting at once. Public calls and
 * SDK callbacks only set flags and a millisecond countdown on a shared MaxBannerAdContext. Later,
 * tick starts loads, applies pending show or hide requests and toggles auto refresh. The context
 * is created lazily by the first loadAd, isReady or showView call. onDestroy tears it down and
 * clears the reference, so tick stops touching it.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class MaxBannerAdCtrl() : MaxAdCtrl() {
    private val TAG = "MaxBannerAdCtrl"
    /**
     * Null until first needed and null again after onDestroy; the listeners built in createBanner
     * keep a reference to this same object.
     */
    private var currentContext:MaxBannerAdContext? = null

    private fun createBanner() : MaxBannerAdContext{
        val context = MaxBannerAdContext(activity,RalvalorAdDef.AdType.banner)
        val bannerAd = MaxAdView("YOUR_BANNER_AD_UNIT_ID", activity)
        // Starts hidden; it becomes VISIBLE only when tick applies a Show request after a
        // successful load.
        bannerAd.visibility = View.GONE
        context.adView = bannerAd
        bannerAd.setListener(AdEvent(context))
        bannerAd.setRevenueListener(RevenueEvent(context))
        Log.d(TAG,"Create banner $bannerAd")
        return context
    }

    private fun ensureContextCreated(){
        if(currentContext != null)
            return
        currentContext = createBanner()
        // The first load is scheduled one second out: tick counts these 1000 ms down and then
        // calls adView.loadAd.
        currentContext!!.nextLoadDelay = TimeUnit.SECONDS.toMillis(1)
    }

    override fun onDestroy() {
        super.onDestroy()
        currentContext?.let { destroyContext(it) }
        currentContext = null
        super.onDestroy()
    }

    private fun destroyContext(context: MaxBannerAdContext){
        Log.d(TAG,"destroyContext")
        // The isDestroy check makes repeated calls on the same context do nothing.
        if(context.adView != null && !context.isDestroy) {
            val adView = context.adView!!
            context.requestViewAction = RalvalorAdDef.RequestViewAction.None
            // Once this flag is set, late onAdLoaded or onAdLoadFailed callbacks return early
            // instead of changing load state.
            context.isDestroy = true
            adView.run {
                // Inside run, parent is the ad view's own parent, read before destroy so the view
                // can still be detached afterwards.
                val parent = parent as ViewGroup?
                destroy()
                parent?.removeView(adView)
            }
            context.adView = null
            Log.d(TAG,"context is destroyed")
        }
    }

    override fun loadAd() {
        super.loadAd()
        if(isDestroy)
            return
        ensureContextCreated()
        // An already loaded banner needs no new request.
        if(currentContext == null || currentContext!!.isAdLoaded)
            return

        synchronized(currentContext!!){
            // A 1 ms delay means the next tick with a deltaTime of 1 or more reaches zero and
            // starts the load, replacing any backoff still pending.
            currentContext!!.nextLoadDelay = 1
        }
    }

    fun isReady(): Boolean {
        if(isDestroy)
            return false
        ensureContextCreated()
        // Readiness reflects only the isAdLoaded flag set by onAdLoaded; it does not check whether
        // the banner is on screen.
        return currentContext != null && currentContext!!.isAdLoaded
    }

    fun hideView(){
        if(isDestroy)
            return
        currentContext?.let{ hideView(it) }
    }
    private fun hideView(context:MaxBannerAdContext){
        Log.d(TAG,"hideView")
        // Only records the request; on its next run, tick makes the view INVISIBLE and stops auto
        // refresh.
        context.requestViewAction = RalvalorAdDef.RequestViewAction.Hide
    }

    fun showView(){
        if(isDestroy)
            return
        ensureContextCreated()
        currentContext?.let {showView(it)}
    }

    private fun showView(context:MaxBannerAdContext){
        // Skips when the banner is already visible or a Show is still pending, so repeated calls
        // neither re-add the view nor reset the request.
        if( (context.adView != null && context.adView!!.visibility == View.VISIBLE) ||
            context.requestViewAction == RalvalorAdDef.RequestViewAction.Show){
            return
        }
        Log.d(TAG,"showView")
        val adView = context.adView!!
        // The view is attached to the activity's content frame only once; after a hide it stays
        // attached and is merely invisible.
        if(adView.parent == null){
            // A 50 dp strip at full width, anchored at the bottom centre of the screen.
            val heightPx = AppLovinSdkUtils.dpToPx(context.activity, 50)
            val params =  FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                heightPx).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }
            adView.layoutParams = params
            val rootView: ViewGroup = context.activity.findViewById(android.R.id.content)
            rootView.addView(adView)
        }
        context.requestViewAction = RalvalorAdDef.RequestViewAction.Show
        // If nothing is loaded and no load is counting down, one is scheduled a second from now so
        // the Show request can be met.
        if(!context.isAdLoaded && context.nextLoadDelay <= 0){
            context.nextLoadDelay = TimeUnit.SECONDS.toMillis(1)
        }
    }

    /**
     * Handles SDK callbacks for one context: displayed and clicked events go to adEventListener,
     * and load results update the context's load state.
     */
    inner class AdEvent(private val context: MaxBannerAdContext) : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            Log.d(TAG,"onAdLoaded $ad")
            if(context.isDestroy)
                return
            synchronized(context){
                context.isAdLoaded = true
                // Clearing the delay stops tick from reloading, and clearing the retry count
                // restarts backoff at its first step after a later failure.
                context.nextLoadDelay = 0
                context.retryAttempt = 0
            }
            Log.d(TAG, "view is loaded")
        }
        override fun onAdDisplayed(ad: MaxAd) {
            Log.d(TAG,"onAdDisplayed")
            adEventListener?.onAdDisplayed(context,ad)
        }
        override fun onAdHidden(ad: MaxAd) {
            Log.d(TAG,"onAdHidden")
        }
        override fun onAdClicked(ad: MaxAd) {
            Log.d(TAG,"onAdClicked")
            adEventListener?.onAdClicked(context,ad)
        }
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            Log.d(TAG,"onAdLoadFailed")
            if(context.isDestroy)
                return
            synchronized(context) {
                context.isAdLoaded = false
                // Each consecutive failure doubles the wait: attempt 1 gives 2000 ms, attempt 3
                // gives 8000 ms, and attempt 6 or later stays at 64000 ms.
                context.retryAttempt++
                // exponential backoff, capped at 2^6 seconds
                val delayMillis =
                    TimeUnit.SECONDS.toMillis(2.0.pow(min(6, context.retryAttempt)).toLong())
                context.nextLoadDelay = delayMillis
            }
        }
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            Log.d(TAG,"onAdDisplayFailed")
        }
        override fun onAdExpanded(ad: MaxAd) {
            Log.d(TAG,"onAdExpanded")
        }
        override fun onAdCollapsed(ad: MaxAd) {
            Log.d(TAG,"onAdCollapsed")
        }
    }

    inner class RevenueEvent(private val context: MaxBannerAdContext) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            adEventListener?.onAdRevenuePaid(context,ad)
        }
    }

    /**
     * Needs a context whose adView is still set; this holds because onDestroy clears
     * currentContext when it destroys the view.
     */
    private fun tick(context: MaxBannerAdContext,deltaTime: Int) {
        val adView = context.adView!!
        // A positive delay on an unloaded banner is a countdown; once it reaches zero the SDK load
        // starts, and the delay stays 0 until a load callback sets it.
        if(!context.isAdLoaded && context.nextLoadDelay > 0) {
            context.nextLoadDelay -= deltaTime
            if (context.nextLoadDelay <= 0) {
                context.nextLoadDelay = 0
                adView.loadAd()
            }
        }
        // A load that finished during a countdown cancels it.
        if(context.isAdLoaded && context.nextLoadDelay > 0)
            context.nextLoadDelay = 0
        if(context.requestViewAction == RalvalorAdDef.RequestViewAction.Hide){
            context.requestViewAction = RalvalorAdDef.RequestViewAction.None
            // INVISIBLE keeps the view in the layout, so a later showView finds it attached and
            // does not add it again.
            adView.visibility = View.INVISIBLE
            adView.stopAutoRefresh()
        }
        else if(context.requestViewAction == RalvalorAdDef.RequestViewAction.Show){
            // Show stays pending until a load succeeds; the request is cleared only once the view
            // is actually made visible.
            if(context.isAdLoaded) {
                context.requestViewAction = RalvalorAdDef.RequestViewAction.None
                adView.visibility = View.VISIBLE
                adView.startAutoRefresh()
            }else if(context.nextLoadDelay <= 0){
                // While a load is in flight the delay is 0, so a pending Show queues another load
                // 10000 ms later unless a load callback resets the delay first.
                context.nextLoadDelay = TimeUnit.SECONDS.toMillis(10)
            }
        }
    }
    /**
     * deltaTime is subtracted from millisecond delays, so it must be the elapsed milliseconds
     * since the previous tick.
     */
    override fun tick(deltaTime: Int) {
        super.tick(deltaTime)
        currentContext?.let { tick(it,deltaTime) }
    }
}
