/*
 * Drives banner, rewarded and interstitial ads for one activity through the Google Mobile Ads SDK,
 * after a consent check with the User Messaging Platform, and reports each paid event from these
 * ads to Adjust as ad revenue. onActivityCreate starts the consent flow and a main-thread
 * coroutine. Its tickLoop first waits for the SDK to finish initializing, then creates and loads
 * the banner. After that, about every 50 ms, it retries loads of missing full-screen ads and
 * applies the requested banner visibility. Game code mostly sets flags or reads state, while the
 * tick loop and SDK callbacks do the loading and view work. Loading and showing flags keep at most
 * one load and one show in flight per full-screen ad type.
 */
package com.ralvalor.unity.game.androidsupport.hantuad

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RalvalorAdManager {

    /**
     * Set by onActivityCreate and used by every load, show and banner placement, so
     * onActivityCreate must run before any of them; reading it earlier throws.
     */
    private lateinit var _activity: Activity
    private var _adView: AdView? = null
    private var _rewardedAd: RewardedAd? = null
    private var _interstitialAd: InterstitialAd? = null

    /**
     * Cleared by onActivityDestroy; tickLoop checks it after each 50 ms delay and returns once it
     * is false.
     */
    private var _activityIsRunning = false
    /**
     * Desired banner visibility from showBanner/hideBanner; _bannerIsShow holds the visibility
     * last applied by tickBannerVisibility, and work happens only when the two differ.
     */
    private var _bannerIsRequestShow = false
    private var _bannerIsShow = false
    private var _rewardedAdIsShow = false
    private var _interstitialAdIsLoading = false
    private var _rewardedAdIsLoading = false
    /**
     * Milliseconds accumulated while no rewarded ad is loaded or loading; a load is tried once
     * this reaches 1000, then it restarts from 0. The interstitial counter below works the same
     * way.
     */
    private var _rewardedAdLoadIdleElapsedTime = 0
    private var _interstitialAdLoadIdleElapsedTime = 0

    /**
     * System.nanoTime of the last interstitial close; 0 means no close recorded yet, which turns
     * off the interval check in shouldShowInterstitial.
     */
    private var _interstitialLastTimeCloseAd: Long = 0

    private var _playerLevel: Int = 0
    /**
     * Level starts since the last interstitial close, reset to 0 by onInterstitialClosed.
     */
    private var interstitialStartLevelCount = 0
    private var _isInterstitialAdShow = false

    /**
     * Main-thread scope used by tickLoop and the show calls, so view changes and show calls from
     * those paths run on the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Reset to false when a rewarded show starts and set from the reward callback, so once
     * isPlayingRewardAd turns false it tells whether that show granted a reward.
     */
    private var _isRewardAdReward = false

    protected val TAG = "RalvalorAd"
    /**
     * Run once by tickLoop after the SDK reports initialization, so the banner is created only
     * after initialization has finished.
     */
    private fun onInitializeCompleted() {
        createBanner()
        loadBanner()
    }

    /**
     * Stores the activity, runs the consent check and starts the tick loop. The SDK can be
     * initialized from two paths here: the consent callback, and the check below that relies on
     * consent from a previous session. _isMobileAdsInitializeCalled makes whichever call comes
     * second return early.
     */
    fun onActivityCreate(activity: Activity) {
        _activity = activity
        _activityIsRunning = true

        // Create a ConsentRequestParameters object.
        val debugSettings = ConsentDebugSettings.Builder(activity).build()
        val params = ConsentRequestParameters
            .Builder()
            .setConsentDebugSettings(debugSettings)
            .build()
        
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        consentInformation.requestConsentInfoUpdate(activity, params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { loadAndShowError->
                    // Consent has been gathered.
                    Log.w(TAG, String.format("%s: %s", loadAndShowError?.errorCode, loadAndShowError?.message))
                    // The form callback fires whether or not a form was shown; if consent still
                    // does not allow requests, this path initializes nothing.
                    if (consentInformation.canRequestAds()) {
                        initializeMobileAdsSdk(activity)
                    }
                }
            },
            { requestConsentError ->
                // Consent gathering failed.
                Log.w(TAG, String.format("%s: %s", requestConsentError.errorCode, requestConsentError.message))
            })

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk(activity)
        }
        
        // The loop starts after a 100 ms delay on the main dispatcher, the thread the banner view
        // is later created on.
        coroutineScope.launch(Dispatchers.Main) {
            delay(100)
            tickLoop()
        }
    }

    /**
     * After this, tickLoop returns at its next check, so no further loads or banner changes are
     * started.
     */
    fun onActivityDestroy() {
        destroyBanner()
        _activityIsRunning = false
    }

    fun onActivityResume() {
        _adView?.resume()
    }


    fun onActivityPause() {
        _adView?.pause()
    }

    fun setLevel(level: Int) {
        _playerLevel = level
    }

    /**
     * Counts level starts; shouldShowInterstitial enforces the close interval only while this is 2
     * or less.
     */
    fun onPlayerStartLevel() {
        interstitialStartLevelCount = interstitialStartLevelCount + 1
    }

    // BANNER
    private fun createBanner() {
        // The banner starts hidden and unattached; showBannerView adds it to the layout on its
        // first show.
        val adView = AdView(_activity)
        _adView = adView

        adView.visibility = View.GONE

        adView.adListener = object: AdListener() {
            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                Log.d(TAG, "banner onAdClosed")
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
                Log.d(TAG, "banner onAdFailedToLoad")
            }

            override fun onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
            }

            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.d(TAG, "banner onAdLoaded")
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.d(TAG, "banner onAdOpened")
            }
        }

        adView.setOnPaidEventListener { adValue ->
            trackRevenue(adValue)
        }
    }

    private fun destroyBanner() {
        val adView = _adView?:return
        // The parent is read before destroy so the view can still be detached afterwards; clearing
        // _adView makes hasBanner return false.
        val parent = adView.parent as ViewGroup?
        adView.destroy()
        parent?.removeView(adView)
        _adView = null
    }

    fun hasBanner(): Boolean {
        return _adView != null
    }

    /**
     * Only records the request; the view changes on the next tick, within about 50 ms, and not
     * before the banner has been created.
     */
    fun showBanner() {
        _bannerIsRequestShow = true
    }

    fun hideBanner() {
        _bannerIsRequestShow = false
    }

    private fun tickBannerVisibility() {
        if (_bannerIsRequestShow == _bannerIsShow) {
            return
        }

        // Hiding keeps the view attached with GONE, so a later show only flips its visibility.
        if (!_bannerIsRequestShow) {
            _adView?.visibility = View.GONE
        } else {
            showBannerView()
        }

        _bannerIsShow = _bannerIsRequestShow
    }

    private fun showBannerView() {
        // Called from tickBannerVisibility, which runs only after onInitializeCompleted has
        // created the banner.
        val adView = _adView!!

        // Attached only the first time: the activity's content frame gets the view at bottom
        // center with wrap_content size.
        if (adView.parent == null) {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            adView.layoutParams = params

            val view = _activity.findViewById<View>(android.R.id.content)
            (view as ViewGroup).addView(_adView)
        }

        if (adView.visibility != View.VISIBLE) {
            adView.visibility = View.VISIBLE
        }

        Log.d(TAG, "banner showBanner")
    }

    /**
     * The unit id and size are set just before the first load; with no _adView it does nothing.
     */
    private fun loadBanner() {
        val adView = _adView?:return

        adView.adUnitId = _bannerAdUnitId
        adView.setAdSize(AdSize.BANNER)

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    // REWARDED
    fun hasRewardAd() : Boolean {
        return _rewardedAd != null
    }

    fun isPlayingRewardAd(): Boolean {
        return _rewardedAdIsShow
    }

    /**
     * Runs in a coroutine launched by showRewardAd; the lambda receives the reward item when the
     * user earns it, and an amount of 0 counts as no reward.
     */
    private fun showRewardAdInternal() {
        _rewardedAd?.show(_activity) { rewardItem ->
            // Handle the reward.
            _isRewardAdReward = rewardItem.amount > 0
            Log.d(TAG, "rewardedAd onUserEarnedReward type:${rewardItem.type}, amount:${rewardItem.amount}")
        }
    }

    fun isRewardAdReward(): Boolean {
        return _isRewardAdReward
    }

    /**
     * Ignored when no ad is loaded or one is already showing. The flags are set synchronously, so
     * a second call before the launched show runs is rejected.
     */
    fun showRewardAd() {
        if (_rewardedAd != null && !_rewardedAdIsShow) {
            _isRewardAdReward = false
            _rewardedAdIsShow = true
            coroutineScope.launch { showRewardAdInternal() }
        }
    }


    /**
     * Example: with 50 ms ticks and no rewarded ad, the counter reaches 1000 on the 20th tick,
     * loadRewardAd runs and the counter restarts; while a load is pending or an ad is held it does
     * not advance.
     */
    private fun tickLoadRewardAd(deltaTime: Int) {
        if (_rewardedAdIsLoading || _rewardedAd != null) {
            return
        }

        _rewardedAdLoadIdleElapsedTime += deltaTime
        if (_rewardedAdLoadIdleElapsedTime < 1000) {
            return
        }

        _rewardedAdLoadIdleElapsedTime = 0

        loadRewardAd()
    }

    private fun tickRewardAd(deltaTime: Int) {
        tickLoadRewardAd(deltaTime)
    }

    /**
     * Repeats the tick's guard so a second request never starts while one is pending or an ad is
     * held. On failure both fields are cleared, and the tick tries again after another 1000 ms
     * idle.
     */
    private fun loadRewardAd() {
        if (_rewardedAdIsLoading || _rewardedAd != null) {
            return
        }

        _rewardedAdIsLoading = true
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(_activity, _rewardAdUnitId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, "RewardAd onAdFailedToLoad error:$adError.")
                _rewardedAd = null
                _rewardedAdIsLoading = false
            }

            override fun onAdLoaded(ad: RewardedAd) {
                Log.d(TAG, "RewardAd was loaded.")
                _rewardedAd = ad
                _rewardedAdIsLoading = false

                // Callbacks are attached on load, before any show; a dismissal or a show failure
                // clears _rewardedAdIsShow, which ends isPlayingRewardAd and lets the tick load
                // the next ad.
                _rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d(TAG, "RewardAd was dismissed.")
                        // Don't forget to set the ad reference to null so you
                        // don't show the ad a second time.
                        _rewardedAd = null
                        _rewardedAdIsShow = false
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when fullscreen content failed to show.
                        Log.d(TAG, "RewardAd failed to show.")
                        // Don't forget to set the ad reference to null so you
                        // don't show the ad a second time.
                        _rewardedAd = null
                        _rewardedAdIsShow = false
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        Log.d(TAG, "RewardAd showed fullscreen content.")
                        // The reference is dropped as soon as the ad is shown, so hasRewardAd is
                        // false during playback while _rewardedAdIsShow stays true until
                        // dismissal.
                        _rewardedAd = null
                    }
                }
                _rewardedAd?.setOnPaidEventListener {adValue ->
                    trackRevenue(adValue)
                }
            }
        })
    }

    // INTERSTITIAL

    private fun shouldShowInterstitial(): Boolean {
        // No interstitial before _playerLevel reaches _interstitialOpenLevel.
        if (_playerLevel < _interstitialOpenLevel) {
            return false
        }

        // The interval check applies only after a recorded close and only for the first two level
        // starts since then. Example: closed 90 s ago with a count of 1 gives an elapsed 90,
        // inside 0..120, so false; at 121 s, or on the third level start, it returns true.
        if (_interstitialLastTimeCloseAd > 0 && interstitialStartLevelCount <= 2 && _enableInterstitialTimeCheck) {
            val now = System.nanoTime()
            val elapsedTime = TimeUnit.NANOSECONDS.toSeconds(now - _interstitialLastTimeCloseAd)
            if (elapsedTime in 0..<_interstitialShowInterval+1) {
                return false
            }
        }

        return true
    }

    /**
     * Combines the level and interval rules with a loaded ad; showInterstitialAd itself checks
     * neither rule, so callers check this first.
     */
    fun hasInterstitial(): Boolean {
        if (!shouldShowInterstitial()) {
            return false
        }

        return _interstitialAd != null
    }

    /**
     * The show flag is set at once and stays true until onInterstitialClosed runs from a
     * full-screen callback.
     */
    fun showInterstitialAd() {
        if (_interstitialAd == null || _isInterstitialAdShow) {
            return
        }

        _isInterstitialAdShow = true

        coroutineScope.launch {
            _interstitialAd?.show(_activity)
            Log.d(TAG, "showInterstitialAd")
        }
    }

    fun isInterstitialAdShow(): Boolean {
        return _isInterstitialAdShow
    }

    /**
     * Shared by dismissal, show failure and load failure. It stamps the close time, drops the ad
     * so the tick loads another, and restarts the level count.
     */
    private fun onInterstitialClosed() {
        _interstitialLastTimeCloseAd = System.nanoTime()
        _interstitialAd = null
        _isInterstitialAdShow = false
        interstitialStartLevelCount = 0
    }

    /**
     * Like the rewarded loader, it starts nothing while a request is pending or an ad is held.
     */
    private fun loadInterstitialAd() {
        if (_interstitialAdIsLoading || _interstitialAd != null) {
            return
        }

        _interstitialAdIsLoading = true
        val adRequest: AdRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            _activity,
            _interstitialAdUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // The _interstitialAd reference stays null until
                    // an ad is loaded.
                    Log.d(TAG, "interstitial onAdLoaded")
                    _interstitialAd = interstitialAd
                    _interstitialAdIsLoading = false
                    // Dismissal and show failure both go through onInterstitialClosed, which ends
                    // isInterstitialAdShow and starts the interval timer.
                    _interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.
                            Log.d(TAG, "onAdDismissedFullScreenContent")
                            onInterstitialClosed()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            // Called when fullscreen content failed to show.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.
                            Log.d(TAG, "onAdFailedToShowFullScreenContent")
                            onInterstitialClosed()
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            Log.d(TAG, "onAdShowedFullScreenContent")
                        }
                    }

                    _interstitialAd?.setOnPaidEventListener {adValue ->
                        trackRevenue(adValue)
                    }
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Handle the error
                    Log.d(TAG, "interstitial failed $loadAdError")
                    // The loading flag is cleared here so the tick can retry after its 1000 ms
                    // idle wait.
                    _interstitialAdIsLoading = false
                    onInterstitialClosed()
                }
            })
    }

    /**
     * Same 1000 ms idle pacing as the rewarded loader, with its own counter.
     */
    private fun tickLoadInterstitialAd(deltaTime: Int) {
        if (_interstitialAdIsLoading || _interstitialAd != null) {
            return
        }

        _interstitialAdLoadIdleElapsedTime += deltaTime
        if (_interstitialAdLoadIdleElapsedTime < 1000) {
            return
        }

        _interstitialAdLoadIdleElapsedTime = 0

        loadInterstitialAd()
    }

    private fun tickInterstitialAd(deltaTime: Int) {
        tickLoadInterstitialAd(deltaTime)
    }

    /**
     * Runs in two phases: it polls every 50 ms until the shared _adIsInitialized is set, then
     * creates the banner and ticks until the activity stops. If the activity stops during the
     * first phase, the banner is never created.
     */
    private suspend fun tickLoop() {
        Log.d(TAG, "Tick Enter")
        // wait untill initialize completed
        while (_activityIsRunning) {
            delay(50)

            if (!_activityIsRunning) {
                return
            }

            // Set from the MobileAds.initialize callback; because it lives in the companion
            // object, it stays true for later instances too.
            if (_adIsInitialized) {
                break
            }
        }

        Log.d(TAG, "Tick onInitializeCompleted")
        onInitializeCompleted()

        var previousClock = System.nanoTime()

        while (_activityIsRunning) {
            delay(50)

            if (!_activityIsRunning) {
                return
            }

            val currentClock = System.nanoTime()
            // Measured with nanoTime and clamped to 0..10000 ms, so a long gap between ticks, such
            // as 30 s, adds at most 10000 to the idle counters.
            var deltaTime = TimeUnit.NANOSECONDS.toMillis(currentClock - previousClock).toInt()
                .coerceIn(0, 10000)
            previousClock = currentClock

            tickInterstitialAd(deltaTime)
            tickBannerVisibility()
            tickRewardAd(deltaTime)
        }
    }

    private fun trackRevenue(adValue: AdValue) {
        // Micros are divided by one million as a Float, then widened to Double. Example: 2500
        // micros becomes about 0.0025 in the ad's currency, reported to Adjust as AdMob revenue.
        val value : Double = (adValue.valueMicros / 1000000F).toDouble()
        Log.d(TAG, "trackRevenue value:$value, currencyCode:${adValue.currencyCode}")
        val adjustAdRevenue = AdjustAdRevenue(AdjustConfig.AD_REVENUE_ADMOB)
        adjustAdRevenue.setRevenue(value, adValue.currencyCode)
        Adjust.trackAdRevenue(adjustAdRevenue)
    }

    // Called to initialize the Mobile Ads SDK if either of the following criteria are met:
    // - After gathering consent from the user.
    // - After determining that the user does not need to provide consent.
    // Consent obtained in the previous session can be used to request ads.
    private fun initializeMobileAdsSdk(activity: Activity) {
        // getAndSet returns the old value, so only the first caller across all instances goes on
        // to initialize.
        if (_isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(activity) {
            // Logs each adapter's status once initialization completes; the flag is set after the
            // loop, and setting it releases the first phase of tickLoop.
            val statusMap: Map<String, AdapterStatus> = it.adapterStatusMap
            for (adapterClass in statusMap.keys) {
                val status = statusMap[adapterClass]
                Log.d(
                    TAG, String.format(
                        "Adapter name: %s, Description: %s, Latency: %d",
                        adapterClass, status!!.description, status.latency
                    )
                )
            }
            _adIsInitialized = true
        }
    }

    companion object
    {
        private const val _bannerAdUnitId = "<BANNER_AD_UNIT_ID>"
        private const val _rewardAdUnitId = "<REWARDED_AD_UNIT_ID>"
        private const val _interstitialAdUnitId = "<INTERSTITIAL_AD_UNIT_ID>"
        // Shared by all instances and never reset by this class.
        private var _adIsInitialized = false
        // Minimum _playerLevel for interstitials, checked in shouldShowInterstitial.
        private const val _interstitialOpenLevel = 13
        // Seconds after a close during which interstitials are held back; the check blocks elapsed
        // values 0 through 120.
        private const val _interstitialShowInterval = 120
        private const val _enableInterstitialTimeCheck = true
        // Use a atomic boolean to check if the Mobile Ads SDK has been initialized
        // and ensure that it is only initialized once.
        private val _isMobileAdsInitializeCalled = AtomicBoolean(false)
    }
}
