package com.ralvalor.unity.game.androidsupport.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.adjust.sdk.Adjust;
import com.google.android.gms.measurement.AppMeasurementService;
import com.ralvalor.unity.game.androidsupport.AndroidWithUnity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.Instant;

/**
 * The host's part under Robolectric: what Android's installer and system and Unity's player do
 * before and around the game's calls. The application itself is GameApplication, started from the
 * manifest.
 */
public final class UnityHost {
    private UnityHost() {
    }

    /** Installs and starts the game: its activity is created and handed to the bridge. */
    public static Activity start() {
        Application app = RuntimeEnvironment.getApplication();
        // The installer grants the manifest's permissions.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        // The system binds the manifest's measurement service for Firebase.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AppMeasurementService.class),
                Robolectric.buildService(AppMeasurementService.class).create().get()
                        .onBind(new Intent("com.google.android.gms.measurement.START")));
        // The device's clock shows today's date, not Robolectric's start of the epoch.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Nothing may leave this machine.
        Adjust.setOfflineMode(true);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidWithUnity.getInstance().onCreate(activity);
        AndroidWithUnity.getInstance().onResume();
        return activity;
    }

    /** Lets the game run for the given game time, frame by frame. */
    public static void play(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Room for answers that other threads post to the main thread.
            Thread.sleep(1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
