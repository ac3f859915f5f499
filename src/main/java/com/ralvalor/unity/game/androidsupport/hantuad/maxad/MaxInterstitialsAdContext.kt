/*
 * Interstitial state added to the base context: a shown flag, a retry count, a next-load delay and
 * the interstitial ad object.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef

class MaxInterstitialsAdContext(activity: Activity,adType:RalvalorAdDef.AdType) : MaxAdContext(activity,adType) {
    var isShow = false
    var retryAttempt = 0
    var nextLoadDelay:Long = 0
    var adView:MaxInterstitialAd? = null
}
