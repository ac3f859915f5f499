/*
 * Tracks sign-in through the auth agent. isUserLogin and getUserId ask the agent for its current
 * user, and loginWithFacebook suspends until the agent's login callback fires. m_isLoggingIn is
 * true only between starting a login and its success or failure callback. logout clears it and
 * signs out. The login outcome is not returned, so callers check isUserLogin afterwards.
 */
package com.ralvalor.unity.game.androidsupport

import android.app.Activity
import android.util.Log
import com.zenratra.auth.AuthCallBack
import com.zenratra.auth.YFAuthAgent
import com.zenratra.auth.m.YFUser
import com.zenratra.core.plugin.BaseAgent
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class UserLogin(val activity: Activity) {

    private val TAG = "UserLogin"

    private var m_isLoggingIn = false

    fun isUserLogin() : Boolean {
        return YFAuthAgent.getCurrentUser() != null
    }

    fun getUserId() : String? {
        return YFAuthAgent.getUserid()
    }

    fun isLoggingIn() : Boolean {
        return m_isLoggingIn
    }

    fun logout() {
        m_isLoggingIn = false
        YFAuthAgent.signOut()
    }

    /**
     * A call made while a login is running returns at once without waiting for it, so isUserLogin
     * may still be false afterwards.
     */
    suspend fun loginWithFacebook() {
        if (m_isLoggingIn) {
            return
        }
        Log.d(TAG, "loginWithFacebook start")
        m_isLoggingIn = true
        return suspendCoroutine { continuation ->
            YFAuthAgent.doFBLogin(activity, BaseAgent.getGeo(), object : AuthCallBack {
                override fun onSuccess(yfUser: YFUser) {
                    m_isLoggingIn = false

                    Log.d(TAG, "loginWithFacebook onSuccess. isLogin " + isUserLogin())
                    continuation.resume(Unit)
                }

                override fun onFailed(code: Int, error: String) {
                    // Both callbacks clear the flag before resuming, so a later call can start a
                    // new login.
                    m_isLoggingIn = false

                    Log.e(TAG, "loginWithFacebook onFailed error:" + error)
                    continuation.resume(Unit)
                }
                                              }
            )
        }
    }
}
