/*
 * Runs the whole game start under Robolectric as a single JUnit test that asserts nothing and only
 * prints. UnityHost.start creates the activity and hands it to the bridge. Each bridge call is
 * then followed by UnityHost.play, so simulated time passes and loads, shows and closes can finish
 * on the main looper before the next answer is read. The order matters: hasVideo is asked only
 * after three seconds of play, and the second hasInterstitial follows setLevel(13).
 */
package com.ralvalor.unity.game.androidsupport.example;

import com.ralvalor.unity.game.androidsupport.AndroidWithUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the game starts, then calls the bridge as its C# scripts would, and prints each
 * answer. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static void print(String call, Object answer) {
        System.out.println("bridge> " + call + " = " + answer);
    }

    @Test
    public void run() throws InterruptedException {
        UnityHost.start();
        AndroidWithUnity bridge = AndroidWithUnity.getInstance();
        // Three seconds of game time let the first ads load before hasVideo is asked.
        UnityHost.play(3000);

        print("hasVideo(\"main\")", bridge.hasVideo("main"));
        bridge.showRewardVideo("main", "coins");
        UnityHost.play(1000);
        print("isPlayingVideo()", bridge.isPlayingVideo());
        // The video keeps playing for a while after the show, so six more seconds let it close
        // before the reward flag is read.
        UnityHost.play(6000);
        print("isVideoRewarded()", bridge.isVideoRewarded());

        bridge.setLevel(5);
        print("setLevel(5); hasInterstitial(\"level_end\")", bridge.hasInterstitial("level_end"));
        // Level 5 leaves the interstitial unavailable, and level 13 is the first level at which
        // hasInterstitial can answer true.
        bridge.setLevel(13);
        print("setLevel(13); hasInterstitial(\"level_end\")", bridge.hasInterstitial("level_end"));
        bridge.showInterstitial("level_end");
        UnityHost.play(1000);
        print("isInterstitialShow()", bridge.isInterstitialShow());
        UnityHost.play(6000);
        print("hasInterstitial(\"level_end\") after it closed", bridge.hasInterstitial("level_end"));

        print("hasBanner()", bridge.hasBanner());
        print("getBannerHeight()", bridge.getBannerHeight());
        print("getAdValue()", bridge.getAdValue());
        print("getDeviceCountryCode()", bridge.getDeviceCountryCode());
        print("getPersistentDataPath()", bridge.getPersistentDataPath());
        // Ends the run, after which the ad controllers no longer tick, load or call back.
        bridge.onDestroy();
    }
}
