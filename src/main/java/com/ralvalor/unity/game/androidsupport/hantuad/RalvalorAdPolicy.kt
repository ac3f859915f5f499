/*
 * Holds the player level and interstitial counters that the ad manager updates, plus fixed
 * switches and a level threshold.
 */
package com.ralvalor.unity.game.androidsupport.hantuad

class RalvalorAdPolicy {

    var level = 0
    var interstitialLastTimeCloseAd: Long = 0
    var interstitialStartLevelCount = 0

    // const data
    val enableInterstitialTimeCheck = true
    val enableInterstitialLevelCheck = true


    val interstitialLevel = 13
}
