package com.yifants.sdk.purchase;

/**
 * Stand-in for the purchase-verification SDK's settings.
 */
public class GIAPConfig {
    static boolean debugAble;
    static int maxVerifyTime;

    public static void setDebugAble(boolean debug) {
        debugAble = debug;
    }

    /** Seconds that one verification may take. */
    public static void setMaxVerifyTime(int seconds) {
        maxVerifyTime = seconds;
    }
}
