package com.ralvalor.unity.game.androidsupport;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

/**
 * Starts Adjust once ad initialization completes, with the app token from the manifest's
 * meta-data, and keeps its session going with the activities' resume and pause.
 */
public class RalvalorAdjust {
    static final String META_APP_TOKEN = "adjust_app_token";

    public static void setup(Application application) {
        String appToken = RalvalorHelper.getMetaValue(application, META_APP_TOKEN);
        AdjustConfig config = new AdjustConfig(application, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        Adjust.onCreate(config);
        application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        // The game's activity was resumed before ad initialization completed.
        if (AndroidWithUnity.getInstance().m_isResumed) {
            Adjust.onResume();
        }
    }

    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
