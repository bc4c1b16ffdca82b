package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralatec.traceback.events.AsyncKeevaStore;
import com.dralatec.traceback.events.FrameDispatcher;
import com.dralatec.traceback.events.JsonHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The SDK's paths that run without reaching its hidden strings. */
@RunWith(RobolectricTestRunner.class)
public class TracebackPartsTest {

    @Test
    public void safeRunnableHandsWhatItsBodyThrowsToOnThrowableCaught() {
        final IllegalStateException thrown = new IllegalStateException("body failed");
        final Throwable[] caught = new Throwable[1];
        new SafeRunnable() {
            @Override
            public void safeRun() {
                throw thrown;
            }

            @Override
            public void onThrowableCaught(Throwable t) {
                caught[0] = t;
                throw new RuntimeException("and so did the report");
            }
        }.run();
        assertSame(thrown, caught[0]);
    }

    @Test
    public void keevaStoreKeepsEncryptedValuesAcrossInstances() {
        AsyncKeevaStore store = new AsyncKeevaStore(RuntimeEnvironment.getApplication(), "events", "iv-1");
        store.putValue("ev_1", "a");
        store.putValue("ev_2", "b");
        store.putValue("other", "c");
        store.removeValue("ev_1");
        assertNull(store.getValue("ev_1"));
        assertEquals(1, store.countForKey("ev%"));

        AsyncKeevaStore reopened = new AsyncKeevaStore(RuntimeEnvironment.getApplication(), "events", "iv-1");
        HashMap<String, String> expected = new HashMap<>();
        expected.put("ev_2", "b");
        assertEquals(expected, reopened.getEntries("ev%"));
        assertEquals("c", reopened.getValue("other"));
    }

    @Test
    public void jsonHelperCopiesAndMerges() throws Exception {
        JSONObject source = new JSONObject("{\"a\":1,\"nested\":{\"b\":2}}");
        JSONObject copy = JsonHelper.copyJson(source, false);
        copy.getJSONObject("nested").put("b", 3);
        assertEquals(2, source.getJSONObject("nested").getInt("b"));

        JSONObject merged = JsonHelper.merge(new JSONObject("{\"a\":0,\"c\":4}"), source);
        assertEquals(1, merged.getInt("a"));
        assertEquals(4, merged.getInt("c"));
        assertEquals(2, merged.getJSONObject("nested").getInt("b"));
    }

    @Test
    public void frameListenersAreCalledEachFrameUntilRemoved() {
        final AtomicInteger frames = new AtomicInteger();
        FrameListener listener = new FrameListener() {
            @Override
            public void onFrameChanged() {
                frames.incrementAndGet();
            }
        };
        FrameDispatcher.getInstance().addListener(listener);
        runTasks(20);
        int seen = frames.get();
        assertTrue(seen > 2);

        FrameDispatcher.getInstance().removeListener(listener);
        runTasks(1);
        seen = frames.get();
        runTasks(20);
        assertEquals(seen, frames.get());
    }

    /** Frames follow each other with no end, so the main looper runs a bounded number of tasks. */
    private static void runTasks(int count) {
        for (int i = 0; i < count; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    }
}
