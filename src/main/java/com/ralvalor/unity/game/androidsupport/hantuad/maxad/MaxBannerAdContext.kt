/*
 * Banner state added to the base context: the loaded flag, the retry count, the millisecond
 * countdown to the next load, and the view.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.app.Activity
import com.applovin.mediation.ads.MaxAdView
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef

class MaxBannerAdContext(activity: Activity,adType:RalvalorAdDef.AdType) : MaxAdContext(activity,adType) {
    var isAdLoaded = false
    var retryAttempt = 0
    var nextLoadDelay:Long = 0
    var adView:MaxAdView? = null
}
