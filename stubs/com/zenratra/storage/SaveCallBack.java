package com.zenratra.storage;

/**
 * Stand-in for the publisher SDK's save callback.
 */
public interface SaveCallBack {
    void onSavedSuccess();

    void onSavedFailed(String error);
}
