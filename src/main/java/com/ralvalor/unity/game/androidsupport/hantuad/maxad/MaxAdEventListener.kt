/*
 * Callbacks through which ad controllers report display, click, hide and revenue events, each
 * paired with that ad's context.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import com.applovin.mediation.MaxAd

interface MaxAdEventListener {
    fun onAdDisplayed(context: MaxAdContext,ad: MaxAd)
    fun onAdClicked(context: MaxAdContext,ad: MaxAd)
    fun onAdHidden(context: MaxAdContext,ad: MaxAd)
    fun onAdRevenuePaid(context: MaxAdContext,ad: MaxAd)
}
