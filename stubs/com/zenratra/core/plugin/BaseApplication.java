package com.zenratra.core.plugin;

import android.app.Application;

/**
 * Stand-in for the publisher SDK's application hook: it keeps the application for the other
 * stand-ins of that SDK.
 */
public class BaseApplication {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
