/*
 * Covers the bridge's non-ad calls end to end. Each test starts the game, calls the bridge as
 * Unity would, then checks what Android saw: started intents, stored flags and broadcasts. Other
 * checks read what was logged by the analytics agents or sent to Adjust. Static switches on
 * VerifyHelper and BaseAgent set the answers of the purchase check and the online parameters. Each
 * test puts them, and the default Locale, back in a finally block, so later tests start from the
 * defaults.
 */
package com.ralvalor.unity.game.androidsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;

import com.adjust.sdk.ActivityKind;
import com.ralvalor.unity.game.androidsupport.example.UnityHost;
import com.yifants.sdk.purchase.VerifyHelper;
import com.zenratra.core.plugin.BaseAgent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import androidx.test.platform.app.InstrumentationRegistry;

/**
 * Saved flags, intents, device info, purchase checks, online parameters, analytics and the
 * lifecycle: the rest of the bridge, as Unity calls it.
 */
public class BridgeJobsTest extends GameTestBase {
    /**
     * Well-formed purchase and product JSON, unlike the "not json" used at the end of the purchase
     * test.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.ralvalor.unity.game.androidsupport\","
            + "\"productId\":\"coins_100\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"tok\"}";
    private static final String SKU = "{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\","
            + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}";

    @Test
    public void savedFlagsAreKeptAcrossARestart() throws Exception {
        startGame(0);
        bridge.removeAD(true);
        bridge.giveGoldenAim();
        bridge.giveBeginnerPack("starter");
        bridge.setMainPageUI(2);

        // onDestroy followed by onCreate with a fresh activity acts as a restart, so the flags
        // must come back from storage.
        bridge.onDestroy();
        bridge.onCreate(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(bridge.isADRemoved());
        assertTrue(bridge.hasGoldenAim());
        assertTrue(bridge.isPlayerHasBeginnerPack("starter"));
        // Beginner packs are kept per name, and only starter was given.
        assertFalse(bridge.isPlayerHasBeginnerPack("deluxe"));
        assertEquals(2, bridge.getMainPageUI());
    }

    @Test
    public void rateShareAndFeedbackOpenTheStoreTheChooserAndTheMailApp() throws Exception {
        startGame(0);
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers a mail app for mailto:, so feedback goes straight to ACTION_SENDTO; the next
        // test leaves it out and gets the fallback.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);

        bridge.showRate();
        // The rate intent appears only after a short play, while share and feedback start theirs
        // within the call itself.
        UnityHost.play(50);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());

        bridge.share();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));

        bridge.sendFeedback("Level 12 is too hard");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Level 12 is too hard", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void feedbackWithoutAMailAppFallsBackToAChooser() throws Exception {
        startGame(0);
        bridge.sendFeedback("Crash on start");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("message/rfc822", send.getType());
        assertEquals("Crash on start", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void deviceInfoComesFromTheDevice() throws Exception {
        // Before the first onCreate the bridge has no activity, so the path is null, as it is
        // again after onDestroy.
        assertNull(AndroidWithUnity.getInstance().getPersistentDataPath());
        startGame(0);
        assertEquals(activity.getFilesDir().getAbsolutePath(), bridge.getPersistentDataPath());
        // Robolectric's device has no Google Play services.
        assertFalse(bridge.isGooglePlayServicesAvailable());
        Locale.setDefault(Locale.FRANCE);
        try {
            // The country code is read from the default Locale, so FRANCE yields FR; the finally
            // restores US for the other tests.
            assertEquals("FR", bridge.getDeviceCountryCode());
        } finally {
            Locale.setDefault(Locale.US);
        }
        bridge.onDestroy();
        assertNull(bridge.getPersistentDataPath());
    }

    /**
     * Each sticky ACTION_BATTERY_CHANGED replaces the previous one, and isCharging reads the
     * status from the latest.
     */
    private void battery(int status) {
        activity.getApplicationContext().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void chargingFollowsTheBatterysStickyBroadcast() throws Exception {
        startGame(0);
        assertFalse(bridge.isCharging());
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(bridge.isCharging());
        battery(BatteryManager.BATTERY_STATUS_FULL);
        // FULL counts as charging, while DISCHARGING below does not.
        assertTrue(bridge.isCharging());
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(bridge.isCharging());
    }

    @Test
    public void purchaseCheckIsPendingThenUnpaidUnlessVerified() throws Exception {
        startGame(0);
        bridge.VerifyIapPurchase(PURCHASE, "signature", SKU);
        assertTrue(bridge.isIapVerifying());
        // State 0 while the check is pending; it becomes 2 when the check ends unverified and 1
        // when it is verified.
        assertEquals(0, bridge.getIapVerifyState());
        UnityHost.play(1000);
        assertFalse(bridge.isIapVerifying());
        assertEquals(2, bridge.getIapVerifyState());

        VerifyHelper.setVerifiesForTest(true);
        try {
            bridge.VerifyIapPurchase(PURCHASE, "signature", SKU);
            UnityHost.play(1000);
            assertEquals(1, bridge.getIapVerifyState());
        } finally {
            VerifyHelper.setVerifiesForTest(false);
        }

        // Malformed purchase JSON is rejected at once: no check starts, and the previous state 1
        // is left as it was.
        bridge.VerifyIapPurchase("not json", "signature", SKU);
        assertFalse(bridge.isIapVerifying());
        assertEquals(1, bridge.getIapVerifyState());
    }

    @Test
    public void onlineParametersAndAnalyticsReachThePublisherSdk() throws Exception {
        startGame(0);
        BaseAgent.SERVER_PARAMETERS.put("interstitial_gap", "45");
        try {
            assertEquals("45", bridge.getOnlineParam("interstitial_gap"));
            // A missing key gives an empty string, not null.
            assertEquals("", bridge.getOnlineParam("missing"));
        } finally {
            BaseAgent.SERVER_PARAMETERS.clear();
        }

        bridge.easTrack("level_start", "level_3");
        bridge.eas_setUserProp("coins", 5);
        bridge.eas_setUserProp("speed", 1.5f);
        // Each analytics call is logged once by YFDataAgent, and the int and float properties
        // appear with their own values.
        assertEquals(1, logs("YFDataAgent", "event level_start level_3").size());
        assertEquals(1, logs("YFDataAgent", "user_set {coins=5}").size());
        assertEquals(1, logs("YFDataAgent", "user_set {speed=1.5}").size());
    }

    @Test
    public void adjustSessionWaitsForTheGameToBeResumed() throws Exception {
        startGame(0);
        // Pausing before ad initialization completes means RalvalorAdjust.setup finds the bridge
        // not resumed, so it never calls Adjust.onResume and no session starts.
        bridge.onPause();
        UnityHost.play(3000);
        assertFalse(playUntil(() -> !adjust(ActivityKind.SESSION, "app_token").isEmpty(), 1000));

        // Resumes the activity so that the registered lifecycle callback calls Adjust.onResume,
        // then tells the bridge as well.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        bridge.onResume();
        assertTrue(playUntil(() -> !adjust(ActivityKind.SESSION, "app_token").isEmpty(), 6000));
    }
}
