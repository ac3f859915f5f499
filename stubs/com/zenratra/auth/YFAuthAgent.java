package com.zenratra.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zenratra.auth.m.YFUser;
import com.zenratra.core.plugin.BaseApplication;

/**
 * Stand-in for the publisher SDK's Facebook sign-in (a sign-in service that can't be had here).
 * The account that the player picks in Facebook's dialog is a plain value a run can set; null
 * means the player cancels and the sign-in fails. The signed-in user is kept across restarts.
 */
public class YFAuthAgent {
    public static volatile String facebookAccount = "facebook_player";

    private static final long SIGN_IN_MILLIS = 500;

    private static SharedPreferences session() {
        return BaseApplication.getApplication().getSharedPreferences("yf_auth", Context.MODE_PRIVATE);
    }

    public static YFUser getCurrentUser() {
        String userId = getUserid();
        return userId == null ? null : new YFUser(userId);
    }

    public static String getUserid() {
        return session().getString("user_id", null);
    }

    public static void signOut() {
        session().edit().remove("user_id").apply();
    }

    public static void doFBLogin(Activity activity, String geo, AuthCallBack callBack) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            String account = facebookAccount;
            if (account == null) {
                callBack.onFailed(1, "facebook sign-in cancelled");
                return;
            }
            session().edit().putString("user_id", account).apply();
            callBack.onSuccess(new YFUser(account));
        }, SIGN_IN_MILLIS);
    }
}
