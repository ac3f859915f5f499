/*
 * Groups the enums that name view requests, reward outcomes and the three ad kinds.
 */
package com.ralvalor.unity.game.androidsupport.hantuad

object RalvalorAdDef {
    enum class RequestViewAction {
        None, Show, Hide
    }
    enum class RewardState {
        None, No, Yes
    }
    enum class AdType { interstitials, banner, video }
}
