package com.ralvalor.unity.game.androidsupport;

import android.app.Activity;
import android.content.Context;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.SessionParameters;
import com.adjust.sdk.network.IActivityPackageSender;
import com.applovin.sdk.StandInNetwork;
import com.ralvalor.unity.game.androidsupport.example.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the game started as the example starts it, each package that Adjust would
 * send kept for reading, and the stand-ins' answers set back after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected final List<ActivityPackage> adjustPackages = new CopyOnWriteArrayList<>();
    protected AndroidWithUnity bridge;
    protected Activity activity;

    @Before
    public void captureAdjust() {
        AdjustFactory.setPackageHandler(new IPackageHandler() {
            public void init(IActivityHandler h, Context c, boolean s, IActivityPackageSender p) { }
            public void addPackage(ActivityPackage activityPackage) { adjustPackages.add(activityPackage); }
            public void sendFirstPackage() { }
            public void pauseSending() { }
            public void resumeSending() { }
            public void updatePackages(SessionParameters sessionParameters) { }
            public void flush() { }
            public void teardown() { }
        });
    }

    /** Starts the game and plays until its ads have had time to load. */
    protected void startGame() throws InterruptedException {
        startGame(3000);
    }

    protected void startGame(long playMillis) throws InterruptedException {
        activity = UnityHost.start();
        bridge = AndroidWithUnity.getInstance();
        UnityHost.play(playMillis);
    }

    /**
     * Plays until the condition holds, at most the given game time (and half of it in real time,
     * for Adjust's and Firebase's own threads); answers whether it held.
     */
    protected static boolean playUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            UnityHost.play(100);
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The parameter of each Adjust package of the kind, in the order they were added. */
    protected List<String> adjust(ActivityKind kind, String parameter) {
        List<String> values = new ArrayList<>();
        for (ActivityPackage activityPackage : adjustPackages) {
            if (activityPackage.getActivityKind() == kind) {
                values.add(activityPackage.getParameters().get(parameter));
            }
        }
        return values;
    }

    /** The messages logged under the tag that contain the text. */
    protected static List<String> logs(String tag, String text) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    @After
    public void stopGame() throws ReflectiveOperationException {
        if (activity != null) {
            bridge.onDestroy();
        }
        // The next test is a new process, whose bridge has not seen ad initialization yet.
        Field adIsInitialized = AndroidWithUnity.class.getDeclaredField("_adIsInitialized");
        adIsInitialized.setAccessible(true);
        adIsInitialized.setBoolean(AndroidWithUnity.getInstance(), false);
        Adjust.getDefaultInstance().teardown();
        AdjustFactory.teardown(RuntimeEnvironment.getApplication());
        StandInNetwork.failLoads = false;
        StandInNetwork.failDisplays = false;
        StandInNetwork.revenue = 0.002;
        StandInNetwork.geography = com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER;
    }
}
