/*
 * Drives the bridge's cloud save manager through Facebook sign-in, loads, saves, clearing and
 * logout. Between calls it plays game time so the manager's coroutines and the cloud's answers can
 * run. Each payload the sync callback delivers is appended to loaded, so the tests can check both
 * the order and the number of syncs. The signed-in account is the static
 * YFAuthAgent.facebookAccount, which is chosen before the game starts and set back after each
 * test. The device copy is read as YFStorageAgent's "v1" value.
 */
package com.ralvalor.unity.game.androidsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvalor.unity.game.androidsupport.example.UnityHost;
import com.zenratra.auth.AuthCallBack;
import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.m.YFUser;
import com.zenratra.storage.YFStorageAgent;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Facebook login and cloud saves through getCloudSaveManager(). */
public class CloudSaveTest extends GameTestBase {
    /**
     * Copy-on-write, so the callback can append from another thread while the test reads it; an
     * entry of "" is a sync that delivered an empty cloud copy.
     */
    private final List<String> loaded = new CopyOnWriteArrayList<>();
    private CloudSaveManager cloud;

    /** Starts the game; the player signs in to Facebook as the account, whose cloud copy is its own. */
    private void startCloud(String account) throws InterruptedException {
        // A null account makes the sign-in fail, which
        // failedSignInEndsTheSyncAndALaterOneCanTryAgain relies on.
        YFAuthAgent.facebookAccount = account;
        // Zero play time, so the test does not wait for ads before it calls the manager.
        startGame(0);
        cloud = bridge.getCloudSaveManager();
        cloud.setSyncCallback(loaded::add);
    }

    private void awaitSync() throws InterruptedException {
        // At most 60 rounds of 100 ms game time, each with 50 ms of real sleep (about 3 s real);
        // the test fails if the sync is still running after that.
        assertTrue(playUntil(() -> !cloud.isSyncing(), 6000));
    }

    /** Lets a save's coroutine and the cloud's answer run. */
    private static void settle() throws InterruptedException {
        // The condition never holds, so this always plays the whole 1000 ms (10 rounds) and
        // ignores the result.
        playUntil(() -> false, 1000);
    }

    @After
    public void signedInAsDefault() {
        // The field is static and outlives the test, so each following test starts from the
        // default account.
        YFAuthAgent.facebookAccount = "facebook_player";
    }

    @Test
    public void loginAndLoadSignsInWithFacebookThenSyncsTheCloud() throws Exception {
        startCloud("first_player");
        assertFalse(cloud.isLogin());
        cloud.loginAndLoad();
        // loginAndLoad returns before the sign-in ends, so the logging state can be seen within
        // 300 ms.
        assertTrue(playUntil(cloud::isLogging, 300));
        awaitSync();
        assertFalse(cloud.isLogging());
        assertTrue(cloud.isLogin());
        assertTrue(cloud.isCloudSynced());
        // A new account's cloud copy is empty, so the single sync delivers "".
        assertEquals(Arrays.asList(""), loaded);
        assertEquals("", cloud.getCachedCloudData());
    }

    @Test
    public void savedContentComesBackFromTheCloudUntilClearedOrLoggedOut() throws Exception {
        startCloud("saving_player");
        cloud.loginAndLoad();
        awaitSync();
        cloud.saveToCloud("level=7");
        settle();
        cloud.loadFromCloud();
        awaitSync();
        // The first entry is the sign-in's sync, and the second shows that the saved text came
        // back.
        assertEquals(Arrays.asList("", "level=7"), loaded);
        assertEquals("level=7", cloud.getCachedCloudData());

        // Clearing drops the synced flag and the cached copy but keeps the login, which only
        // logout ends.
        cloud.clearSyncState();
        assertFalse(cloud.isCloudSynced());
        assertEquals("", cloud.getCachedCloudData());
        cloud.logout();
        assertFalse(cloud.isLogin());
    }

    @Test
    public void failedSignInEndsTheSyncAndALaterOneCanTryAgain() throws Exception {
        startCloud(null);
        cloud.loginAndLoad();
        awaitSync();
        assertFalse(cloud.isLogin());
        assertFalse(cloud.isCloudSynced());
        // A failed sign-in ends the sync without calling back at all.
        assertEquals(Collections.emptyList(), loaded);

        YFAuthAgent.facebookAccount = "retrying_player";
        cloud.loginAndLoad();
        awaitSync();
        assertTrue(cloud.isCloudSynced());
        assertEquals(Arrays.asList(""), loaded);
    }

    @Test
    public void callsWhileBusyAreIgnored() throws Exception {
        startCloud("impatient_player");
        cloud.loginAndLoad();
        // Both calls arrive while the first sign-in is busy; the test expects them to be dropped,
        // leaving one payload and the user still logged in.
        cloud.loginAndLoad();
        cloud.logout();
        awaitSync();
        assertTrue(cloud.isLogin());
        assertEquals(1, loaded.size());

        // A load while a save is being pushed ends the sync without loading.
        cloud.saveToCloud("level=3");
        // Real sleep with no game time, so the save's coroutine is still under way when the load
        // is asked for.
        Thread.sleep(100);
        cloud.loginAndLoad();
        awaitSync();
        // Lets the save finish; the count stays at 1, so the refused load never called back.
        settle();
        assertEquals(1, loaded.size());
    }

    @Test
    public void saveIsRefusedUntilSyncedThenPushedAtMostEveryTwoMinutes() throws Exception {
        startCloud("pushing_player");
        cloud.saveToCloud("too early");
        settle();
        // Before any sync, a save writes nothing, not even the device copy.
        assertEquals(null, YFStorageAgent.getStringValue("v1"));

        cloud.loginAndLoad();
        awaitSync();
        cloud.saveToCloud("A");
        settle();
        // B arrives about 91 s after A's push, inside two minutes, so only the device keeps it and
        // the cloud still holds A.
        UnityHost.play(90_000);
        cloud.saveToCloud("B");
        settle();
        assertEquals("B", YFStorageAgent.getStringValue("v1"));
        // B stayed on the device: the cloud's A differs (code 2) and is written back.
        cloud.loadFromCloud();
        awaitSync();
        assertEquals("A", cloud.getCachedCloudData());
        assertEquals("A", YFStorageAgent.getStringValue("v1"));

        // Another 30 s puts C past 120 s after A's push, so C reaches the cloud and the next load
        // returns it.
        UnityHost.play(30_000);
        cloud.saveToCloud("C");
        settle();
        cloud.loadFromCloud();
        awaitSync();
        assertEquals("C", cloud.getCachedCloudData());
    }

    @Test
    public void aUserAlreadySignedInGetsTheArchiveOpenedOnStartup() throws Exception {
        YFAuthAgent.facebookAccount = "returning_player";
        // Signs the account in before the game exists; the 1000 ms of play lets its answer arrive.
        YFAuthAgent.doFBLogin(null, "US", new AuthCallBack() {
            public void onSuccess(YFUser yfUser) { }
            public void onFailed(int code, String error) { }
        });
        UnityHost.play(1000);
        startCloud("returning_player");
        // Gives startup time in which the test expects the game to find the earlier sign-in and
        // open the archive.
        settle();
        cloud.loginAndLoad();
        awaitSync();
        assertTrue(cloud.isCloudSynced());
    }

    @Test
    public void failedSyncLeavesTheStorageUnsynced() throws Exception {
        startCloud("offline_player");
        cloud.loginAndLoad();
        awaitSync();
        cloud.clearSyncState();
        // Reopens the archive with false, after which the load below is expected to fail.
        YFStorageAgent.openCloudArchive(false);
        cloud.loadFromCloud();
        awaitSync();
        assertFalse(cloud.isCloudSynced());
        // A failed load still calls back with "", unlike a failed sign-in, yet it leaves the
        // manager unsynced, so the later save is refused.
        assertEquals(Arrays.asList("", ""), loaded);
        cloud.saveToCloud("refused");
        settle();
        assertEquals(null, YFStorageAgent.getStringValue("v1"));
    }
}
