/*
 * Coordinates sign-in and cloud save handling for an Activity by combining a UserLogin and a
 * UserCloudSave. loginAndLoad sets isSyncing, then in a GlobalScope coroutine signs in if needed,
 * loads and syncs storage, caches the synced string and passes it to the registered SyncCallback.
 * While isSyncing is true, logout and further loginAndLoad calls return at once. saveToCloud runs
 * on its own but is refused while the UserCloudSave is busy.
 */
package com.ralvalor.unity.game.androidsupport

import android.app.Activity
import android.util.Log
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CloudSaveManager(private val activity: Activity) {
    /**
     * Set through setSyncCallback; it is called from a background coroutine each time loginAndLoad
     * reaches the load step, with "" when nothing was synced.
     */
    interface SyncCallback {
        fun onLoadCloudDataCompleted(content : String)
    }

    private val TAG = "CloudSaveManager"

    // 协程作用域（生命周期随 GlobalScope 管理）
    private val coroutineScope = GlobalScope

    private val userLogin = UserLogin(activity)
    private val userCloudSave = UserCloudSave()

    /**
     * Written inside the coroutine and read by callers on other threads; it stays true from
     * loginAndLoad until its coroutine ends on any path.
     */
    @Volatile
    var isSyncing = false
        private set
    @Volatile
    private var cachedCloudData: String? = null

    private var syncCallback : SyncCallback? = null


    /**
     * Reopens the cloud archive at start-up only when the user is already signed in and neither a
     * sync nor a login is running; the check runs after a 1 ms suspension inside the coroutine.
     */
    fun onAppStartup() {
        coroutineScope.launch {
            delay(1)
            if (!isSyncing && userLogin.isUserLogin() && !userLogin.isLoggingIn()) {
                userCloudSave.enableSave()
            }
        }
    }

    fun isLogging() : Boolean {
        return userLogin.isLoggingIn()
    }

    fun isLogin() : Boolean {
        return userLogin.isUserLogin()
    }

    /**
     * Ignored while a sync runs; otherwise it also clears UserCloudSave state, so getSyncedData
     * returns null until the next successful load.
     */
    fun logout() {
        if (isSyncing) {
            return
        }
        userLogin.logout()
        userCloudSave.clearSync()
    }


    /**
     * The lock makes the isSyncing check-and-set atomic among callers of this method; the
     * coroutine body runs after the lock is released.
     */
    @Synchronized
    fun loginAndLoad() {
        if (isSyncing) {
            return
        }
        if (userLogin.isLoggingIn()) {
            Log.d(TAG, "loginAndLoad: logging, ignore")
            return
        }
        Log.d(TAG, "loginAndLoad: start")
        isSyncing = true

        coroutineScope.launch {
            if (!userLogin.isUserLogin()) {
                Log.d(TAG, "loginAndLoad: start login with fb")
                userLogin.loginWithFacebook()
                // Called right after the login attempt, before its outcome is checked below.
                userCloudSave.enableSave()
            }

            // Every early exit must reset isSyncing, otherwise all later loginAndLoad and logout
            // calls would be ignored.
            if (!userLogin.isUserLogin()) {
                isSyncing = false

                Log.e(TAG, "login fail")
                Log.d(TAG, "end sync")
                return@launch
            }

            if (userCloudSave.isBusy) {
                Log.e(TAG, "load with busy......")
                isSyncing = false

                Log.d(TAG, "end sync")
                return@launch
            }

            userCloudSave.loadCloudData()
            // Runs even when the sync failed, so the callback then gets whatever UserCloudSave
            // still holds, or "".
            onLoadCloudDataCompleted()
            Log.d(TAG, "loginAndLoad: sync completed, data:" + this@CloudSaveManager.cachedCloudData.toString())
            isSyncing = false

            Log.d(TAG, "end sync")
        }
    }

    private fun onLoadCloudDataCompleted() {
        this.cachedCloudData = userCloudSave.getSyncedData()

        val data = getCachedCloudData()
        this.syncCallback?.onLoadCloudDataCompleted(data)
    }

    /**
     * Clearing first makes getCachedCloudData return "" until a load completes; if loginAndLoad is
     * ignored because a sync is running, the cache stays empty until that sync stores new data.
     */
    fun loadFromCloud() {
        this.cachedCloudData = null
        loginAndLoad()
    }

    fun getCachedCloudData() : String {
        val data = this.cachedCloudData
        if (data == null) {
            return ""
        }
        return data
    }

    /**
     * The save runs without waiting for the caller, and its result is only logged; UserCloudSave
     * also returns false when storage has not been synced yet.
     */
    fun saveToCloud(content : String) {
        coroutineScope.launch {
            Log.d(TAG, "saveToCloud start")
            if (userCloudSave.isBusy) {
                Log.d(TAG, "saveToCloud fail, busy")
                return@launch
            }
            val ret = userCloudSave.saveToCloud(content)
            Log.d(TAG, "saveToCloud end: " + ret)
        }
    }

    fun isCloudSynced() : Boolean {
        return userCloudSave.isStorageSynced
    }

    /**
     * Unlike logout, this keeps the sign-in and is not blocked by a running sync.
     */
    fun clearSyncState() {
        userCloudSave.clearSync()
        this.cachedCloudData = null
    }

    fun setSyncCallback(callback: SyncCallback) {
        this.syncCallback = callback
    }

}
