/*
 * Tests that remote-config values reach the game through messages, and when the fetch that reads
 * them starts. Each test may write a properties file with values and point FirebaseRemoteConfig at
 * it through a system property. It then drives the activity, through GameStarted and pause,
 * resume, stop or restart, and waits until the activity's firebaseRemoteHelper clears taskStarted.
 * The checks compare what sent reports under FirebaseSetBuyer or FirebaseSetChurn, and count logs
 * under the FirebaseRemoteConfig tag. freshService runs before and after every test, so no
 * instance or property leaks between tests.
 */
package com.fenlelia.test;

import static org.junit.Assert.assertEquals;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

public class RemoteConfigTest extends GameTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    @After
    public void freshService() throws Exception {
        // Nulling the private static instance means the next use builds a new FirebaseRemoteConfig
        // that reads the property as it stands then.
        Field instance = FirebaseRemoteConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // With the property cleared there is no values file, which the second test's first fetch
        // relies on.
        System.clearProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY);
    }

    private void values(String text) throws Exception {
        // TemporaryFolder.newFile throws if the name already exists, so values can be called at
        // most once per test.
        File file = folder.newFile("remote_config.properties");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, file.getPath());
    }

    private void startGameAndFetch() throws Exception {
        startActivity();
        activity.GameStarted("");
        // Until this activity's own fetch has completed (not a late one of an earlier test's).
        idleUntil(() -> !activity.firebaseRemoteHelper.taskStarted);
    }

    @Test
    public void buyerAndChurnFlagsReachTheGame() throws Exception {
        values("is_buyer=true\nwill_churn=true\n");
        startGameAndFetch();
        assertEquals(Collections.singletonList("true"), sent("FirebaseSetBuyer"));
        assertEquals(Collections.singletonList("true"), sent("FirebaseSetChurn"));
    }

    @Test
    public void falseValuesOrNoValuesFileSendNothing() throws Exception {
        // The first fetch runs with no values file, and the second with both flags false; the
        // lists are expected to stay empty after both.
        startGameAndFetch();
        values("is_buyer=false\nwill_churn=false\n");
        startGameAndFetch();
        assertEquals(Collections.emptyList(), sent("FirebaseSetBuyer"));
        assertEquals(Collections.emptyList(), sent("FirebaseSetChurn"));
    }

    @Test
    public void fetchStartsOnlyAfterGameStartedAndOnceWhilePending() throws Exception {
        values("is_buyer=true\n");
        // A pause and resume before GameStarted must not start a fetch, so no log entry is
        // expected under the tag.
        controller.pause().resume();
        assertEquals(0, logs("FirebaseRemoteConfig").size());
        activity.GameStarted("");
        // After GameStarted and this resume, exactly one log entry is expected: only one fetch
        // starts while it is pending.
        controller.pause().resume();
        assertEquals(1, logs("FirebaseRemoteConfig").size());
        idleUntil(() -> !sent("FirebaseSetBuyer").isEmpty());
        assertEquals(Collections.singletonList("true"), sent("FirebaseSetBuyer"));
    }

    @Test
    public void fetchPendingWhileTheActivityStopsStillAppliesAndAllowsTheNext() throws Exception {
        values("is_buyer=true\n");
        activity.GameStarted("");
        // The activity stops with the fetch still pending; waiting on taskStarted then shows that
        // it still completes and that its value is still sent.
        controller.pause().stop();
        idleUntil(() -> !activity.firebaseRemoteHelper.taskStarted);
        assertEquals(Collections.singletonList("true"), sent("FirebaseSetBuyer"));
        // Once taskStarted is false again, restarting and resuming starts another fetch, which
        // makes two log entries.
        controller.restart().resume();
        assertEquals(2, logs("FirebaseRemoteConfig").size());
    }
}
