package com.zenratra.sdk.dataacqu;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenratra.sdk.dataacqu.listener.AcquInitCallBack;

import java.util.Map;

/**
 * Stand-in for the publisher SDK's analytics agent (its server can't be had here): init answers
 * on the main thread, and each event and user property is logged as the record it would upload.
 * The log switch turns the agent's own debug lines on or off.
 */
public class YFDataAgent {
    private static final String TAG = "YFDataAgent";
    private static boolean logSwitch = true;

    public static void setLogSwitch(boolean on) {
        logSwitch = on;
    }

    public static void init(Application application, AcquInitCallBack callBack) {
        if (logSwitch) {
            Log.d(TAG, "init " + application.getPackageName());
        }
        new Handler(Looper.getMainLooper()).post(callBack::onInitSuccess);
    }

    public static void trackEvents(String eventName, String paramKey) {
        Log.i(TAG, "event " + eventName + " " + paramKey);
    }

    public static void trackUserSet(Map<String, Object> properties) {
        Log.i(TAG, "user_set " + properties);
    }
}
