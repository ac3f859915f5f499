/*
 * Wraps one storage-agent entry stored under KEY_CONTENT. loadCloudData syncs local and remote
 * storage and then reads that key into syncedSaveData. saveToCloud writes the key and pushes it to
 * the cloud only when enough time has passed. isSyncing acts as a busy flag shared by both
 * operations, so a call made while another is in progress returns early. isStorageSynced blocks
 * saving and reading until a load has completed, and clearSync resets it. Both suspend functions
 * wrap agent callbacks in suspendCoroutine, so callers resume only after the agent reports success
 * or failure.
 */
package com.ralvalor.unity.game.androidsupport

import android.util.Log
import com.zenratra.storage.SaveCallBack
import com.zenratra.storage.SyncCallBack
import com.zenratra.storage.YFStorageAgent
import com.zenratra.storage.m.GameStorage
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs

class UserCloudSave {
    private val KEY_CONTENT = "v1"
    private val TAG = "UserCloudSave"

    /**
     * Epoch milliseconds of the last push; starting at 0 makes the first save always push, because
     * elapsed is then the whole current time.
     */
    private var lastSyncTime : Long = 0
    /**
     * Last value loaded or saved; null when storage is not synced or the stored key is empty.
     */
    private var syncedSaveData : String? = null
    private var isSyncing = false
    var isStorageSynced = false
        private set

    val isBusy : Boolean
        get() = isSyncing

    fun enableSave() {
        YFStorageAgent.openCloudArchive(true)
    }

    /**
     * Returns false without touching storage when not synced or busy; returns true after a
     * successful push or a local-only update.
     */
    suspend fun saveToCloud(content: String) : Boolean {
        if (!isStorageSynced) {
            Log.e(TAG, "setSaveData: storage is not sync")
            return false
        }

        if (this.isBusy) {
            Log.e(TAG, "setSaveData: busy")
            return false
        }
        isSyncing = true

        return suspendCoroutine { continuation ->
            YFStorageAgent.set(KEY_CONTENT, content)

            // Push to the cloud at most once every two minutes; otherwise only the local value is updated
            val timeNow = System.currentTimeMillis()
            // abs counts a clock that moved backwards by its size. Example: last push at 1,000,000
            // and now 1,090,000 gives 90,000 ≤ 120,000, so only the local value changes; at
            // 1,130,000 the 130,000 gap triggers a push.
            val elapsed = abs(timeNow - lastSyncTime)
            if (elapsed > 2 * 60 * 1000) {
                Log.d(TAG, "setSaveData: use save")
                // Set before the push result arrives, so a failed push still delays the next push
                // by two minutes.
                lastSyncTime = timeNow
                YFStorageAgent.save(object : SaveCallBack {
                    override fun onSavedSuccess() {
                        Log.d(TAG, "setSaveData: onSavedSuccess")
                        isSyncing = false
                        syncedSaveData = content
                        continuation.resume(true)
                    }

                    // The local value was already written, but syncedSaveData keeps its previous
                    // content.
                    override fun onSavedFailed(error: String) {
                        Log.e(TAG, "setSaveData: onSavedFailed, error:" + error)
                        isSyncing = false
                        continuation.resume(false)
                    }
                })
            } else {
                // Reports true and updates syncedSaveData even though nothing was pushed this
                // time.
                isSyncing = false
                syncedSaveData = content
                continuation.resume(true)
            }
        }
    }

    fun getSyncedData() : String? {
        if (!isStorageSynced) {
            return null
        }
        return syncedSaveData
    }

    /**
     * An empty stored string is treated the same as a missing one and leaves syncedSaveData null.
     */
    private fun onSyncDataCompleted() {
        isStorageSynced = true

        syncedSaveData = null
        val content = YFStorageAgent.getStringValue(KEY_CONTENT)
        if (content != null && content.isNotEmpty()) {
            syncedSaveData = content
        }
    }

    fun clearSync() {
        syncedSaveData = null
        isStorageSynced = false
    }

    /**
     * When busy it returns immediately without waiting, and the caller cannot tell this apart from
     * a completed load.
     */
    suspend fun loadCloudData() {
        if (isBusy) {
            Log.d(TAG, "loadCloudData: busy")
            return
        }

        isSyncing = true
        suspendCoroutine { continuation ->
            YFStorageAgent.syncCompareStorage(object : SyncCallBack {
                // A plain helper rather than an override; it always picks the remote storage.
                fun chooseStorage(cachedStorage: GameStorage?, remoteStorage: GameStorage?): GameStorage? {
                    return remoteStorage
                }

                override fun onSyncSuccess(code: Int, cachedStorage: GameStorage, remoteStorage: GameStorage) {
                    Log.d(TAG, "loadCloudData: onSyncSuccess, code:" + code)
                    // For code 2 the chosen (remote) storage is written back before completing
                    if (code == 2) {
                        YFStorageAgent.setStorage(chooseStorage(cachedStorage, remoteStorage), object : SaveCallBack {
                            override fun onSavedSuccess() {
                                Log.d(TAG, "loadCloudData: onSavedSuccess")
                                isSyncing = false
                                onSyncDataCompleted()
                                continuation.resume(Unit)
                            }

                            // A failed write-back leaves isStorageSynced unchanged, so saves stay
                            // refused if no earlier load succeeded.
                            override fun onSavedFailed(error: String) {
                                Log.d(TAG, "loadCloudData: onSavedFailed, error:" + error)
                                isSyncing = false
                                continuation.resume(Unit)
                            }
                        })
                    } else {
                        isSyncing = false
                        onSyncDataCompleted()
                        continuation.resume(Unit)
                    }
                }

                // The failed path resumes normally, so loadCloudData gives no error to its caller.
                override fun onSyncFailed(error: String) {
                    isSyncing = false

                    Log.d(TAG, "loadCloudData: onSyncFailed, error:" + error)
                    continuation.resume(Unit)
                }

            })
        }
    }
}
