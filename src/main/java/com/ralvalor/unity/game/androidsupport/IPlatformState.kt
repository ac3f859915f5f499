/*
 * Callback contract for reporting whether a rewarded video is available.
 */
package com.ralvalor.unity.game.androidsupport

interface IPlatformState {
    fun OnUpdateRewardVideoState(hasVideo : Boolean)
}
