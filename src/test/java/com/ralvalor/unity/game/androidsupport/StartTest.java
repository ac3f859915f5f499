/*
 * Checks that starting the game initializes the ad SDK, that Adjust then sends a session carrying
 * the manifest's app token, and that a rewarded ad for "main" is ready.
 */
package com.ralvalor.unity.game.androidsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.ActivityKind;
import com.applovin.sdk.AppLovinSdk;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends GameTestBase {
    @Test
    public void startInitializesAdsThenAdjustWithTheManifestTokenAndLoadsARewardedAd() throws Exception {
        // Robolectric creates the application class that the manifest names.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        startGame();

        assertTrue(AppLovinSdk.getInstance(activity).isInitialized());
        // Adjust sends from its own thread, so the test polls for up to 6000 ms of game time.
        assertTrue(playUntil(() -> !adjust(ActivityKind.SESSION, "app_token").isEmpty(), 6000));
        assertEquals("placeholder1", adjust(ActivityKind.SESSION, "app_token").get(0));
        assertTrue(bridge.hasVideo("main"));
    }
}
