package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

/**
 * Base of the three ad controllers. RalvalorMaxAdManager hands each one the activity and its
 * main-thread scope in onCreate, then drives loadAd and tick; onDestroy may run twice.
 */
abstract class MaxAdCtrl {
    protected lateinit var activity: Activity
    protected lateinit var coroutineScope: CoroutineScope
    protected var adEventListener: MaxAdEventListener? = null
    protected var isDestroy = false

    open fun onCreate(activity: Activity, coroutineScope: CoroutineScope) {
        this.activity = activity
        this.coroutineScope = coroutineScope
    }

    fun setEventListener(listener: MaxAdEventListener) {
        adEventListener = listener
    }

    open fun loadAd() {
    }

    /**
     * deltaTime is in milliseconds.
     */
    open fun tick(deltaTime: Int) {
    }

    open fun onDestroy() {
        isDestroy = true
    }
}
