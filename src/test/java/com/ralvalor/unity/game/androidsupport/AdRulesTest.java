/*
 * Tests the ad controllers and revenue trackers directly, without going through the bridge. Each
 * controller is built by hand and given an activity and GlobalScope through onCreate. The local
 * tick helper then advances it, giving the main looper enough time after each tick for the
 * network's load answer to arrive. The revenue tests feed eCPMs into AdWordsTrack and EcpmTrack,
 * then read the resulting ad value, SharedPreferences totals, Firebase log lines and Adjust
 * tokens.
 */
package com.ralvalor.unity.game.androidsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.adjust.sdk.ActivityKind;
import com.applovin.sdk.StandInNetwork;
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef.AdType;
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdPolicy;
import com.ralvalor.unity.game.androidsupport.hantuad.maxad.MaxAdCtrl;
import com.ralvalor.unity.game.androidsupport.hantuad.maxad.MaxBannerAdCtrl;
import com.ralvalor.unity.game.androidsupport.hantuad.maxad.MaxInterstitialsAdCtrl;
import com.ralvalor.unity.game.androidsupport.hantuad.maxad.MaxRewardedAdCtrl;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlinx.coroutines.GlobalScope;

/** The rules that the ad jobs rest on: load backoff, banner ticks, eCPM buckets and thresholds. */
public class AdRulesTest extends GameTestBase {
    /** One tick of the controller, then the network's answer to any load that it started. */
    private static void tick(MaxAdCtrl ctrl, int millis) throws InterruptedException {
        ctrl.tick(millis);
        // The interstitial loads from an IO thread.
        Thread.sleep(20);
        // Advances the main looper by the network's load time, so a load started by this tick
        // delivers its success or failure before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StandInNetwork.LOAD_MILLIS));
    }

    @Test
    public void failedLoadsAreRetriedAfter2_4_8UpTo64Seconds() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RalvalorAdPolicy policy = new RalvalorAdPolicy();
        // Level 13 is the level at which the bridge tests find the interstitial available.
        policy.setLevel(13);
        MaxRewardedAdCtrl rewarded = new MaxRewardedAdCtrl();
        MaxInterstitialsAdCtrl interstitial = new MaxInterstitialsAdCtrl(policy);
        MaxBannerAdCtrl banner = new MaxBannerAdCtrl();
        // A linked map keeps the insertion order, so each controller's failures are counted before
        // the next controller starts.
        Map<MaxAdCtrl, BooleanSupplier> controllers = new LinkedHashMap<>();
        controllers.put(rewarded, rewarded::isReady);
        controllers.put(interstitial, interstitial::isReady);
        controllers.put(banner, banner::isReady);

        for (Map.Entry<MaxAdCtrl, BooleanSupplier> entry : controllers.entrySet()) {
            MaxAdCtrl ctrl = entry.getKey();
            String tag = ctrl.getClass().getSimpleName();
            ctrl.onCreate(host, GlobalScope.INSTANCE);
            // Every load fails from here until the loop flips the switch.
            StandInNetwork.failLoads = true;
            ctrl.loadAd();
            tick(ctrl, 1);
            int failures = 1;
            // The delay doubles from 2 s after each failure and stops growing at 64 s; 64 s
            // appears twice to show that the cap holds.
            for (int delay : new int[]{2000, 4000, 8000, 16000, 32000, 64000, 64000}) {
                // A load this early would succeed.
                StandInNetwork.failLoads = false;
                // One millisecond short of the delay: a retry now would succeed and set isReady,
                // so false proves that no retry happened yet.
                tick(ctrl, delay - 1);
                assertFalse(tag + " retried before " + delay, entry.getValue().getAsBoolean());
                StandInNetwork.failLoads = true;
                tick(ctrl, 1);
                // The retry at exactly the delay fails again and adds one onAdLoadFailed line;
                // failures started at 1 for the first load.
                assertEquals(tag + " retried at " + delay, ++failures, logs(tag, "onAdLoadFailed").size());
            }
            StandInNetwork.failLoads = false;
            // After eight failures the next retry is again 64 s away, and this time it succeeds.
            tick(ctrl, 63_999);
            assertFalse(entry.getValue().getAsBoolean());
            tick(ctrl, 1);
            assertTrue(ctrl + " retried at 64 s", entry.getValue().getAsBoolean());
        }
    }

    @Test
    public void bannerShowAndHideTakeEffectOnTheNextTickOnceLoaded() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MaxBannerAdCtrl banner = new MaxBannerAdCtrl();
        banner.onCreate(host, GlobalScope.INSTANCE);
        // Adds the view to the content straight away, before any load.
        banner.showView();
        ViewGroup content = host.findViewById(android.R.id.content);
        View view = content.getChildAt(content.getChildCount() - 1);
        // Shown before any load: the first load comes one second later.
        tick(banner, 999);
        assertFalse(banner.isReady());
        tick(banner, 1);
        assertTrue(banner.isReady());
        // Loaded but still GONE: visibility follows the show request only on the next tick.
        assertEquals(View.GONE, view.getVisibility());
        tick(banner, 50);
        assertEquals(View.VISIBLE, view.getVisibility());

        banner.hideView();
        // hideView alone changes nothing until a tick runs.
        assertEquals(View.VISIBLE, view.getVisibility());
        tick(banner, 50);
        assertEquals(View.INVISIBLE, view.getVisibility());
        banner.showView();
        tick(banner, 50);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void eachEcpmCountsAsItsBucketsMidpoint() throws Exception {
        startGame(0);
        AdWordsTrack track = new AdWordsTrack(bridge, new EcpmTrack(bridge));
        // Pairs of eCPM and the per-thousand value it counts as: 2.37 counts as 2.5, 150 as 100,
        // 0.57 as 0.55, 0.034 as 0.035 and 0.003 as 0.005, while 100,000 and negative values add
        // nothing.
        float[][] buckets = {{2.37f, 2.5f}, {150f, 100f}, {0.57f, 0.55f}, {0.034f, 0.035f}, {0.003f, 0.005f},
                {100_000f, 0f}, {-1f, 0f}};
        for (float[] bucket : buckets) {
            float before = bridge.getAdValue();
            track.of_track_ad_show(AdType.video, bucket[0]);
            // The ad value grows by the bucket value divided by 1000, so the difference is scaled
            // back by 1000 before comparing.
            assertEquals("eCPM " + bucket[0], bucket[1], (bridge.getAdValue() - before) * 1000, 1e-4f);
        }
        float before = bridge.getAdValue();
        track.of_track_ad_show(AdType.banner, 2.37f);
        // A banner show adds nothing to the ad value.
        assertEquals(before, bridge.getAdValue(), 0f);
        // 2.5 + 100 + 0.55 + 0.035 + 0.005 USD per thousand, kept toward the 2.0 USD threshold.
        float total = activity.getSharedPreferences("pub_ad_ecpm_save_20", Context.MODE_PRIVATE)
                .getFloat("total_ecpm", 0f);
        // The sum of 103.09 per thousand is about 0.103 USD, below the 2.0 USD threshold, so it
        // stays saved.
        assertEquals(103.09f, total, 1e-3f);
    }

    @Test
    public void eachRevenueThresholdFiresOnceThenStartsAgain() throws Exception {
        startGame();
        AdWordsTrack track = new AdWordsTrack(bridge, new EcpmTrack(bridge));
        // 39 shows at 2.5 per thousand make 0.0975 USD, just under the 0.1 USD threshold.
        for (int i = 0; i < 39; i++) {
            track.of_track_ad_show(AdType.interstitials, 2.37f);
        }
        assertTrue(logs("UnityFirebase", "Total_Ads_Revenue_").isEmpty());
        // 40 shows at 2.5 per thousand make 0.1 USD.
        track.of_track_ad_show(AdType.interstitials, 2.37f);
        assertEquals(1, logs("UnityFirebase", "logEvent Total_Ads_Revenue_").size());
        assertTrue(logs("UnityFirebase", "logEvent Total_Ads_Revenue_001").get(0).contains("value=0.1"));
        // Reaching the threshold resets its saved total to zero, so counting starts over.
        assertEquals(0f, activity.getSharedPreferences("pub_ad_ecpm_save_1", Context.MODE_PRIVATE)
                .getFloat("total_ecpm", -1f), 0f);
        for (int i = 0; i < 40; i++) {
            track.of_track_ad_show(AdType.interstitials, 2.37f);
        }
        // 80 shows make 0.2 USD in all, firing the 0.1 USD event a second time and the 0.2 USD
        // event once.
        assertEquals(2, logs("UnityFirebase", "logEvent Total_Ads_Revenue_001").size());
        assertEquals(1, logs("UnityFirebase", "logEvent Total_Ads_Revenue_002").size());
        assertTrue(playUntil(() -> adjust(ActivityKind.EVENT, "event_token").size() == 3, 6000));
        // Each threshold that fires also sends its own Adjust event token, in firing order.
        assertEquals(Arrays.asList("EVENT_TOKEN_01", "EVENT_TOKEN_01", "EVENT_TOKEN_02"),
                adjust(ActivityKind.EVENT, "event_token"));
    }

    @Test
    public void runningTotalFiresEachThresholdItCrossesAndReportsItsAdValue() throws Exception {
        startGame(0);
        EcpmTrack track = new EcpmTrack(bridge);
        // 250 adds 0.25 to the ad value, crossing 0.1 and 0.2, so 001 and 002 fire.
        track.track(250f);
        assertEquals("setUserProperty ad_value=0.25", last(logs("UnityFirebase", "setUserProperty ad_value")));
        // 370 more makes 0.62, crossing 0.3 through 0.6, which fires 003 to 006 in order.
        track.track(370f);
        assertEquals("setUserProperty ad_value=0.62", last(logs("UnityFirebase", "setUserProperty ad_value")));
        // "logEvent " is 9 characters long, so each name runs from the end of the prefix to the
        // first space at or after index 9.
        assertEquals(Arrays.asList("001", "002", "003", "004", "005", "006"),
                logs("UnityFirebase", "logEvent total_ad_value_").stream()
                        .map(m -> m.substring("logEvent total_ad_value_".length(), m.indexOf(' ', 9))).toList());
        assertEquals(0.62f, bridge.getAdValue(), 1e-6f);
    }

    private static String last(java.util.List<String> list) {
        return list.get(list.size() - 1);
    }
}
