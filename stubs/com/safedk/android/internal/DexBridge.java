package com.safedk.android.internal;

import android.app.Application;

/**
 * Stand-in for the ad review tool's injected hook: it has nothing to do here.
 */
public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
    }
}
