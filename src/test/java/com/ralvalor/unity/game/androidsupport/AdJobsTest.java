/*
 * Drives the bridge end to end as Unity would: start the game with startGame, move simulated time
 * forward with UnityHost.play, then check the bridge's answers. The tests also check the views
 * added to the activity's content and the log lines and Adjust activities the ads produce.
 * StandInNetwork's static switches, failDisplays and geography, decide how shows and consent turn
 * out. logs and adjust read back what was logged or sent. playUntil's result is asserted true
 * wherever a condition must come to hold within the given milliseconds.
 */
package com.ralvalor.unity.game.androidsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adjust.sdk.ActivityKind;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.StandInNetwork;
import com.ralvalor.unity.game.androidsupport.example.UnityHost;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Rewarded, interstitial and banner ads, ad revenue, Adjust events, the debug view and the
 * teardown of the ads, as Unity calls them on the bridge.
 */
public class AdJobsTest extends GameTestBase {
    @Test
    public void rewardedVideoLoadsPlaysRewardsAndTellsThePlatformOfEachChange() throws Exception {
        startGame(0);
        List<Boolean> states = new ArrayList<>();
        // Registered before the first load, so the initial change to available is recorded too.
        bridge.setPlatformState(states::add);
        UnityHost.play(3000);
        assertTrue(bridge.hasVideo("main"));
        // Exactly one change so far: the first load made the video available.
        assertEquals(Arrays.asList(true), states);

        bridge.showRewardVideo("main", "coins");
        UnityHost.play(1000);
        assertTrue(bridge.isPlayingVideo());
        assertFalse(bridge.isVideoRewarded());
        // Six seconds after the show the video has closed and paid its reward.
        UnityHost.play(5000);
        assertFalse(bridge.isPlayingVideo());
        assertTrue(bridge.isVideoRewarded());
        // Gone when shown, back once the next one has loaded.
        assertEquals(Arrays.asList(true, false, true), states);
    }

    @Test
    public void interstitialWaitsForLevel13ShowsThenRestsForItsCooldown() throws Exception {
        startGame();
        bridge.setLevel(12);
        assertFalse(bridge.hasInterstitial("level_end"));
        bridge.setLevel(13);
        assertTrue(bridge.hasInterstitial("level_end"));

        bridge.showInterstitial("level_end");
        UnityHost.play(1000);
        assertTrue(bridge.isInterstitialShow());
        UnityHost.play(5000);
        assertFalse(bridge.isInterstitialShow());
        // Closed one second ago: reloaded, but resting.
        assertFalse(bridge.hasInterstitial("level_end"));
        // Closed about one second before, then 149.5 s more: still resting. One more second
        // crosses the cooldown, so it ends between 150.5 s and 151.5 s after the close.
        UnityHost.play(149_500);
        assertFalse(bridge.hasInterstitial("level_end"));
        UnityHost.play(1000);
        assertTrue(bridge.hasInterstitial("level_end"));
    }

    @Test
    public void interstitialCooldownEndsAfterThreeLevelStartsFromLevel13() throws Exception {
        startGame();
        bridge.setLevel(13);
        bridge.showInterstitial("level_end");
        UnityHost.play(6000);

        // Starts while below level 13 do not count toward the cooldown: after setLevel(13) the
        // interstitial is still resting.
        bridge.setLevel(12);
        bridge.ga_startLevel("12");
        bridge.ga_startLevel("12");
        bridge.ga_startLevel("12");
        bridge.setLevel(13);
        assertFalse(bridge.hasInterstitial("level_end"));
        bridge.ga_startLevel("13");
        bridge.ga_startLevel("13");
        assertFalse(bridge.hasInterstitial("level_end"));
        // The third start at level 13 ends the cooldown.
        bridge.ga_startLevel("13");
        assertTrue(bridge.hasInterstitial("level_end"));
    }

    @Test
    public void adsWhoseDisplayFailsEndTheirShowAndLoadTheNext() throws Exception {
        startGame();
        bridge.setLevel(13);
        // With every display failing, both shows end at once: no flag stays set, no reward is
        // paid, and the next ads are loaded again within the same second.
        StandInNetwork.failDisplays = true;
        bridge.showRewardVideo("main", "coins");
        bridge.showInterstitial("level_end");
        UnityHost.play(1000);
        assertFalse(bridge.isPlayingVideo());
        assertFalse(bridge.isVideoRewarded());
        assertFalse(bridge.isInterstitialShow());
        assertTrue(bridge.hasVideo("main"));
        assertTrue(bridge.hasInterstitial("level_end"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerShowsAtTheBottomOfTheContentAndHides() throws Exception {
        startGame();
        assertTrue(bridge.hasBanner());
        // xhdpi fixes the density at 2.0; the reported height equals the banner's layout height of
        // 100 pixels.
        assertEquals(100f, bridge.getBannerHeight(), 0.01f);

        bridge.showBanner(0);
        UnityHost.play(100);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is added as the last child of the activity's content frame.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof MaxAdView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(100, params.height);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());

        bridge.hideBanner();
        UnityHost.play(100);
        // Hiding makes the banner INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void paidAdsReachFirebaseAndAdjustAndDisplayedOnesTheTrackers() throws Exception {
        startGame();
        bridge.showRewardVideo("main", "coins");
        UnityHost.play(6000);
        bridge.setLevel(13);
        bridge.showInterstitial("level_end");
        UnityHost.play(6000);

        // The rewarded impression comes first and the interstitial second, in show order.
        List<String> impressions = logs("UnityFirebase", "logEvent ad_impression");
        assertEquals(2, impressions.size());
        for (String part : new String[]{"ad_platform=appLovin", "ad_source=" + StandInNetwork.NETWORK_NAME,
                "ad_format=REWARDED", "currency=USD", "ad_unit_name=YOUR_REWARDED_AD_UNIT_ID", "value=0.002"}) {
            assertTrue(part, impressions.get(0).contains(part));
        }
        assertTrue(impressions.get(1).contains("ad_format=INTER"));
        // Adjust sends in the background, so the test plays up to six seconds until both ad
        // revenue packages are there.
        assertTrue(playUntil(() -> adjust(ActivityKind.AD_REVENUE, "source").size() == 2, 6000));
        assertEquals("applovin_max_sdk", adjust(ActivityKind.AD_REVENUE, "source").get(0));
        assertEquals("0.002", adjust(ActivityKind.AD_REVENUE, "revenue").get(0));
        assertEquals("USD", adjust(ActivityKind.AD_REVENUE, "currency").get(0));
        assertEquals(StandInNetwork.NETWORK_NAME, adjust(ActivityKind.AD_REVENUE, "ad_revenue_network").get(0));
        assertEquals("YOUR_REWARDED_AD_UNIT_ID", adjust(ActivityKind.AD_REVENUE, "ad_revenue_unit").get(0));

        // Each displayed ad pays 0.002 USD, an eCPM of 2.0, counted as its bucket's 2.5.
        assertEquals(0.005f, bridge.getAdValue(), 1e-6f);
        // The first show's 0.0025 is reported as 0.003, and the second brings the running sum to
        // 0.005.
        assertEquals(Arrays.asList("setUserProperty ad_value=0.003", "setUserProperty ad_value=0.005"),
                logs("UnityFirebase", "setUserProperty ad_value"));
    }

    @Test
    public void shownBannerPaysEachRefreshButIsLeftOutOfTheTrackers() throws Exception {
        startGame();
        bridge.showBanner(0);
        UnityHost.play(100);
        // One impression is logged per banner load; the refresh within the next 10.5 s logs a
        // second one.
        assertEquals(1, logs("UnityFirebase", "ad_format=BANNER").size());
        UnityHost.play(10_500);
        assertEquals(2, logs("UnityFirebase", "ad_format=BANNER").size());
        bridge.hideBanner();
        UnityHost.play(30_000);
        assertEquals(2, logs("UnityFirebase", "ad_format=BANNER").size());
        // Banner revenue is logged to Firebase but never added to the ad value.
        assertEquals(0f, bridge.getAdValue(), 0f);
    }

    @Test
    public void adjustEventsWaitForAdInitOnceEachAndConsentReachesAdjust() throws Exception {
        // Set before startGame so that the SDK reports GDPR geography from its first
        // initialization.
        StandInNetwork.geography = AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
        startGame(0);
        bridge.sendAdjustEvent("abc123");
        bridge.sendAdjustEvent("def456");
        // Sent before ad initialization, these three calls wait; the repeated abc123 is sent only
        // once, and the two tokens left reach Adjust in either order.
        bridge.sendAdjustEvent("abc123");
        assertTrue(playUntil(() -> adjust(ActivityKind.EVENT, "event_token").size() >= 2, 6000));
        bridge.sendAdjustEvent("ghi789");
        assertTrue(playUntil(() -> adjust(ActivityKind.EVENT, "event_token").size() >= 3, 6000));
        List<String> tokens = adjust(ActivityKind.EVENT, "event_token");
        // Compared as sets because the two waiting events may arrive in either order.
        assertEquals(new HashSet<>(Arrays.asList("abc123", "def456")), new HashSet<>(tokens.subList(0, 2)));
        assertEquals(Arrays.asList("ghi789"), tokens.subList(2, tokens.size()));

        String sharing = adjust(ActivityKind.THIRD_PARTY_SHARING, "granular_third_party_sharing_options").get(0);
        // GDPR geography shows up as eea "1" in the sharing options; spaces are stripped so the
        // JSON's formatting does not matter.
        assertTrue(sharing, sharing.replace(" ", "").contains("\"eea\":\"1\""));
    }

    @Test
    public void adDebugViewOpensOnceTheSdkIsInitialized() throws Exception {
        startGame(0);
        bridge.showAdDebugView();
        // Called before the SDK is initialized, the debug view does not open and the call is not
        // kept for later: only the second call opens it.
        assertTrue(logs("AppLovinSdk", "mediation debugger shown").isEmpty());
        UnityHost.play(1000);
        bridge.showAdDebugView();
        assertEquals(1, logs("AppLovinSdk", "mediation debugger shown").size());
    }

    @Test
    public void onDestroyStopsLoadsTicksAndCallbacks() throws Exception {
        startGame(0);
        List<Boolean> states = new ArrayList<>();
        bridge.setPlatformState(states::add);
        UnityHost.play(3000);
        bridge.showBanner(0);
        UnityHost.play(100);
        int events = logs("UnityFirebase", "logEvent").size();
        int bannerLoads = logs("MaxBannerAdCtrl", "onAdLoaded").size();
        ViewGroup content = activity.findViewById(android.R.id.content);

        bridge.onDestroy();
        // onDestroy removes the banner from the content at once.
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof MaxAdView);
        UnityHost.play(20_000);
        // A running tick would have told the platform that the video is gone.
        assertEquals(Arrays.asList(true), states);
        // hasVideo turns false after onDestroy, even though no change was reported to the
        // platform.
        assertFalse(bridge.hasVideo("main"));
        // The banner's refresh would have loaded and paid again.
        assertEquals(bannerLoads, logs("MaxBannerAdCtrl", "onAdLoaded").size());
        // No Firebase event at all is logged in the 20 s after destroy.
        assertEquals(events, logs("UnityFirebase", "logEvent").size());
    }
}
