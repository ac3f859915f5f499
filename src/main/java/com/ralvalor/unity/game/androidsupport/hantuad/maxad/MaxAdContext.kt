/*
 * Per-ad state that controllers and their callbacks share: the host activity, the ad type, a
 * pending view request, the reward state, the placement and a destroyed flag.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.app.Activity
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef

open class MaxAdContext(val activity: Activity,val adType: RalvalorAdDef.AdType) {
    var requestViewAction = RalvalorAdDef.RequestViewAction.None
    var rewardState = RalvalorAdDef.RewardState.None
    var adStartTime:Long = 0
    var position = ""
    var isDestroy = false
}
