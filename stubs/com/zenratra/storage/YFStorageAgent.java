package com.zenratra.storage;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zenratra.auth.YFAuthAgent;
import com.zenratra.storage.m.GameStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the publisher SDK's storage (its cloud can't be had here): the game's key/values
 * are kept on the device, and the cloud keeps one copy for each signed-in user as long as the
 * process lives. Cloud calls answer on the main thread, and fail while the cloud archive is not
 * opened or nobody is signed in.
 */
public class YFStorageAgent {
    private static final long CLOUD_MILLIS = 300;
    private static final Map<String, GameStorage> CLOUD = new HashMap<>();

    private static Application application;
    private static boolean cloudArchiveOpen;

    public static void onApploctionCreated(Application app) {
        application = app;
        cloudArchiveOpen = false;
    }

    public static void openCloudArchive(boolean open) {
        cloudArchiveOpen = open;
    }

    private static SharedPreferences local() {
        return application.getSharedPreferences("yf_storage", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    private static GameStorage localCopy() {
        return new GameStorage((Map<String, String>) local().getAll());
    }

    private static void writeLocal(GameStorage storage) {
        SharedPreferences.Editor editor = local().edit().clear();
        for (Map.Entry<String, String> entry : storage.values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public static void set(String key, String value) {
        local().edit().putString(key, value).apply();
    }

    public static String getStringValue(String key) {
        return local().getString(key, null);
    }

    /** The signed-in user whose cloud copy may be used, or null after reporting why not. */
    private static String cloudUser(Consumer<String> onFailed) {
        if (!cloudArchiveOpen) {
            onFailed.accept("cloud archive not opened");
            return null;
        }
        String userId = YFAuthAgent.getUserid();
        if (userId == null) {
            onFailed.accept("nobody signed in");
        }
        return userId;
    }

    private static void answer(Runnable callBack) {
        new Handler(Looper.getMainLooper()).postDelayed(callBack, CLOUD_MILLIS);
    }

    /** Pushes the local key/values to the signed-in user's cloud copy. */
    public static void save(SaveCallBack callBack) {
        answer(() -> {
            String userId = cloudUser(callBack::onSavedFailed);
            if (userId != null) {
                synchronized (CLOUD) {
                    CLOUD.put(userId, localCopy());
                }
                callBack.onSavedSuccess();
            }
        });
    }

    /**
     * Compares the local copy with the cloud's: code 2 with both where they differ, else 0. A user
     * with no cloud copy yet gets the local one uploaded, and code 1.
     */
    public static void syncCompareStorage(SyncCallBack callBack) {
        answer(() -> {
            String userId = cloudUser(callBack::onSyncFailed);
            if (userId == null) {
                return;
            }
            GameStorage cached = localCopy();
            GameStorage remote;
            int code;
            synchronized (CLOUD) {
                remote = CLOUD.get(userId);
                if (remote == null) {
                    remote = cached;
                    CLOUD.put(userId, remote);
                    code = 1;
                } else {
                    code = remote.values.equals(cached.values) ? 0 : 2;
                }
            }
            callBack.onSyncSuccess(code, cached, remote);
        });
    }

    /** Makes the given copy the local one and the signed-in user's cloud copy. */
    public static void setStorage(GameStorage storage, SaveCallBack callBack) {
        answer(() -> {
            String userId = cloudUser(callBack::onSavedFailed);
            if (userId == null) {
                return;
            }
            if (storage == null) {
                callBack.onSavedFailed("no storage chosen");
                return;
            }
            writeLocal(storage);
            synchronized (CLOUD) {
                CLOUD.put(userId, new GameStorage(storage.values));
            }
            callBack.onSavedSuccess();
        });
    }
}
