package com.zenratra.sdk.dataacqu.listener;

/**
 * Stand-in for the publisher SDK's data-agent init callback.
 */
public interface AcquInitCallBack {
    void onInitSuccess();

    void onInitFailed(String s);
}
