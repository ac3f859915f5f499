/*
 * Runs AppLovin MAX ads for one activity. onCreate starts the SDK and gives one shared coroutine
 * scope to the interstitial, banner and rewarded controllers. When the SDK reports it is ready,
 * the manager sends consent data to Adjust, fires the completion callback, loads each controller's
 * ad in turn and starts a tick loop. Show and hide calls are posted to that scope, while readiness
 * queries read controller state directly. onDestroy stops the controllers, sets the flag that both
 * loops check, and cancels the scope.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.app.Activity
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustThirdPartySharing
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.ralvalor.unity.game.androidsupport.IPlatformState
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdPolicy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The same adPolicy object goes to the interstitial controller, so setPlayerLevel and
 * onPlayerStartLevel change values that it reads.
 */
class RalvalorMaxAdManager(private val adPolicy: RalvalorAdPolicy) {
    /**
     * This is assigned only in onCreate, so calling showAdDebugView before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sdk: AppLovinSdk
    private var activity: Activity? = null
    private var _platformState: IPlatformState? = null
    private val TAG = "MaxAdManager"
    private fun logD(text: String) { Log.d(TAG, text) }
    private var onInitializeCompletedEvent: (()->Unit)? = null

    private val bannerCtrl = MaxBannerAdCtrl()
    private val interstitialsCtrl = MaxInterstitialsAdCtrl(adPolicy)
    private val rewardedAdCtrl = MaxRewardedAdCtrl()
    private val adControllers = ArrayList<MaxAdCtrl>()
    /**
     * Once onDestroy cancels this scope, later show and hide calls launch nothing.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    fun setPlatformState(platformState: IPlatformState) { _platformState = platformState }
    fun setOnInitializeCompleted(onInitializeCompleted: (()->Unit)?) { onInitializeCompletedEvent = onInitializeCompleted }
    fun onCreate(activity: Activity) {
        logD("onCreate start")
        this.activity = activity
        sdk = AppLovinSdk.getInstance(activity)
        sdk.mediationProvider = "max"

        sdk.settings.isVerboseLogging = false
        // The completion callback loads ads by iterating adControllers, which is filled just
        // below.
        sdk.initializeSdk { configuration ->
            onInitializeSdkComplete(configuration)
        }

        // List order sets both the load order and the tick order: interstitial, then banner, then
        // rewarded.
        adControllers.add(interstitialsCtrl)
        adControllers.add(bannerCtrl)
        adControllers.add(rewardedAdCtrl)

        adControllers.forEach { it.onCreate(activity, coroutineScope) }
        logD("onCreate completed")
    }

    fun showAdDebugView() {
        if (sdk.isInitialized) {
            sdk.showMediationDebugger()
        }
    }

    /**
     * eea is "1" only for a GDPR region, while personalization and user-data consent are always
     * sent as "1".
     */
    private fun trackAdjustMA(isEu: Boolean) {
        val eea   = if (isEu) "1" else "0"
        val adPersonalization = "1"
        val adUserData        = "1"

        val adjustThirdPartySharing = AdjustThirdPartySharing(null)
        adjustThirdPartySharing.addGranularOption("google_dma", "eea", eea)
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", adPersonalization)
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", adUserData)

        Adjust.trackThirdPartySharing(adjustThirdPartySharing)

        logD("trackAdjustMA: adPersonalization: $adPersonalization, eea: $eea")
    }

    private fun onInitializeSdkComplete(configuration: AppLovinSdkConfiguration) {
        logD("AppLovinSdk: onSdkInitialized")
        // Only the GDPR geography counts as EU; any other geography gives eea "0".
        val isEu = configuration.consentFlowUserGeography == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR
        trackAdjustMA(isEu)
        onInitializeCompletedEvent?.invoke()

        // Loads are staggered, starting roughly 110, 120 and 130 ms after init. isDestroyed is
        // checked before each one, so a destroy partway through skips the remaining loads.
        coroutineScope.launch(Dispatchers.Main) {
            delay(100)
            adControllers.forEach {
                delay(10)
                if (!isDestroyed) it.loadAd()
            }
        }
        coroutineScope.launch(Dispatchers.Main) {
            delay(100)
            tickLoop()
        }

    }

    fun hasBanner(): Boolean = bannerCtrl.isReady()
    fun showBanner() {
        coroutineScope.launch(Dispatchers.Main) { bannerCtrl.showView() }
    }
    fun hideBanner() {
        coroutineScope.launch(Dispatchers.Main) { bannerCtrl.hideView() }
    }

    fun showInterstitial() {
        coroutineScope.launch(Dispatchers.Main) { interstitialsCtrl.showView() }
    }
    fun isInterstitialReady(): Boolean = interstitialsCtrl.isReady()
    fun isInterstitialShow() : Boolean = interstitialsCtrl.isShow()

    fun showRewardedAd() {
        coroutineScope.launch(Dispatchers.Main) { rewardedAdCtrl.showView() }
    }
    fun isRewardedAdReady(): Boolean = rewardedAdCtrl.isReady()
    fun isRewardedAdPlaying() = rewardedAdCtrl.isPlaying()
    fun hasReward(): Boolean = rewardedAdCtrl.hasReward()


    /**
     * Set by onDestroy and polled by the load loop and tickLoop, which exit at their next check.
     */
    private var isDestroyed = false
    fun onDestroy() {
        adControllers.forEach { it.onDestroy() }
        isDestroyed = true
        coroutineScope.cancel()
    }

    /**
     * Starts false, so nothing is reported until a rewarded ad first becomes ready.
     */
    private var _lastCheckHasRewardVideo = false
    private suspend fun tickLoop() {
        if (isDestroyed) return

        var lastTick = System.nanoTime()
        delay(50)
        while (true) {
            if (isDestroyed) break
            val curTick = System.nanoTime()
            // Real elapsed milliseconds since the previous tick, clamped to 0..10000, so a 30 s
            // stall is reported as 10000.
            var dt = TimeUnit.NANOSECONDS.toMillis(curTick - lastTick).toInt()
            dt = dt.coerceIn(0, 10000)
            adControllers.forEach { it.tick(dt) }

            // rewardVideo말고 다른거 체크해야할때 이따가 여기서 처리하자.
            val hasRewardVideo = isRewardedAdReady()
            // Only changes are reported, giving one call per ready or not-ready transition instead
            // of one every 50 ms.
            if (hasRewardVideo != _lastCheckHasRewardVideo) {
                _lastCheckHasRewardVideo = hasRewardVideo
                _platformState?.OnUpdateRewardVideoState(hasRewardVideo)
            }
            lastTick = curTick
            if (isDestroyed) break
            delay(50)
        }
    }

    /**
     * Only controllers already in adControllers receive the listener, so a call before onCreate
     * reaches none of them.
     */
    fun setEventListener(listener: MaxAdEventListener) {
        adControllers.forEach { it.setEventListener(listener) }
    }

    fun setPlayerLevel(level: Int) {
        adPolicy.level = level
    }

    /**
     * Level starts are counted only from interstitialLevel (13) upward: at level 12 the count
     * stays the same, and at level 13 it goes up by one.
     */
    fun onPlayerStartLevel() {
        if (adPolicy.level < adPolicy.interstitialLevel)
            return

        adPolicy.interstitialStartLevelCount++
    }
}
