/*
 * Application subclass that installs multidex before anything else. On creation it starts
 * BaseApplication, the YFDataAgent collector, the YFStorageAgent hook and Firebase, in that order.
 * onCreate logs a fixed marker and calls DexBridge.appClassOnCreateBefore. It then hands off to
 * the static startup method.
 */
package com.ralvalor.unity.game.androidsupport;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.zenratra.core.plugin.BaseApplication;
import com.zenratra.sdk.dataacqu.YFDataAgent;
import com.zenratra.sdk.dataacqu.listener.AcquInitCallBack;
import com.zenratra.storage.YFStorageAgent;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class GameApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
        android.support.multidex.MultiDex.install(this);
    }

    public static void safedk_GameApplication_onCreate(GameApplication application) {
        application.superOnCreate();
        BaseApplication.init(application);

        // DataAcqu 去掉log
        YFDataAgent.setLogSwitch(false);
        // The init result is only logged; a failure does not stop the startup steps that follow.
        YFDataAgent.init(application, new AcquInitCallBack() {
            @Override
            public void onInitSuccess() {
                android.util.Log.d("", "YFDataAgent init success");
            }

            @Override
            public void onInitFailed(String s) {
                android.util.Log.d("", "YFDataAgent init fail");
            }
        });
        // 加数据保存
        YFStorageAgent.onApploctionCreated(application);

        UnityFirebase.getInstance().onCreate(application);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/ralvalor/unity/game/androidsupport/GameApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_GameApplication_onCreate(this);
    }

    /**
     * Lets the static startup method reach Application.onCreate, which it cannot call through
     * super.
     */
    private void superOnCreate() {
        super.onCreate();
    }
}
