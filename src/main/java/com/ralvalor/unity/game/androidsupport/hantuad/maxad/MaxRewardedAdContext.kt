/*
 * Holds one rewarded ad's state for MaxRewardedAdCtrl: the SDK ad object, a showing flag, and the
 * retry count and millisecond load delay.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.app.Activity

import com.applovin.mediation.ads.MaxRewardedAd
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef

class MaxRewardedAdContext(activity: Activity, adType: RalvalorAdDef.AdType) :
    MaxAdContext(activity, adType) {
    var adView: MaxRewardedAd? = null
    var isPlaying = false
    var loadRetryAttempt = 0
    var nextLoadDelay = 0L
}
