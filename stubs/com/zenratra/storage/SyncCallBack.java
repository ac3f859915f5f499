package com.zenratra.storage;

import com.zenratra.storage.m.GameStorage;

/**
 * Stand-in for the publisher SDK's sync callback: code 2 means the local and the cloud copies
 * differ, and both are handed over.
 */
public interface SyncCallBack {
    void onSyncSuccess(int code, GameStorage cachedStorage, GameStorage remoteStorage);

    void onSyncFailed(String error);
}
