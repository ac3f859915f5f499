package com.zenratra.auth;

import com.zenratra.auth.m.YFUser;

/**
 * Stand-in for the publisher SDK's sign-in callback.
 */
public interface AuthCallBack {
    void onSuccess(YFUser yfUser);

    void onFailed(int code, String error);
}
