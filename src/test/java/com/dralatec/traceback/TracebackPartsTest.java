/*
 * Runs Robolectric tests on parts of the traceback package: a runnable that catches what its body
 * throws, an encrypted key-value store reopened under the same name, JSON copying and merging, the
 * frame dispatcher's per-frame callbacks and its handling of the app leaving and returning, a
 * field search that waits on a shared lock, a view search by id, a deferred touch listener,
 * connector shutdown and repeated event ids. The frame dispatcher is a singleton that is reset by
 * reflection before each test. The main looper is driven by hand, a fixed number of tasks at a
 * time, because each frame queues the next. A proxy agent hands out a main-thread handler and
 * installs touch listeners, so deferred listener work runs only when the test idles the main
 * looper.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dralatec.traceback.events.AbstractDralatecConnector;
import com.dralatec.traceback.events.AbstractMultiConnector;
import com.dralatec.traceback.events.AppStateListener;
import com.dralatec.traceback.events.AsyncKeevaStore;
import com.dralatec.traceback.events.EventDispatcher;
import com.dralatec.traceback.events.FieldFinder;
import com.dralatec.traceback.events.FrameDispatcher;
import com.dralatec.traceback.events.JsonHelper;
import com.dralatec.traceback.events.ViewFinder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The SDK's paths that run without reaching its hidden strings. */
@RunWith(RobolectricTestRunner.class)
public class TracebackPartsTest {

    /** A new frame dispatcher for each test, as in a fresh process. */
    @Before
    public void freshFrameDispatcher() throws Exception {
        // The static singleton is set to null so that getInstance builds a new dispatcher;
        // otherwise a listener or registration left by an earlier test would keep adding frames to
        // this one.
        field(FrameDispatcher.class, "instance").set(null, null);
    }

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
                // The report handler throws as well, and run() must swallow that second throwable
                // too, or the test fails before the assertion.
                throw new RuntimeException("and so did the report");
            }
        }.run();
        assertSame(thrown, caught[0]);
    }

    @Test
    public void keevaStoreKeepsEncryptedValuesAcrossInstances() {
        // The second store at 686 is built with the same name and the same second string, so it
        // can read what this one wrote.
        AsyncKeevaStore store = new AsyncKeevaStore(RuntimeEnvironment.getApplication(), "events", "iv-1");
        store.putValue("ev_1", "a");
        store.putValue("ev_2", "b");
        store.putValue("other", "c");
        store.removeValue("ev_1");
        assertNull(store.getValue("ev_1"));
        // Of the keys ev_1, ev_2 and other, only ev_2 is still stored and matches the pattern ev%,
        // so the count is 1.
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
        // The copy's nested b is changed to 3 while the source's stays 2, so the nested object is
        // not shared between source and copy.
        JSONObject copy = JsonHelper.copyJson(source, false);
        copy.getJSONObject("nested").put("b", 3);
        assertEquals(2, source.getJSONObject("nested").getInt("b"));

        // a is 0 in the first argument and 1 in source, and the merge yields 1, so the second
        // argument wins on a clash; c exists only in the first argument and is kept.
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
        // Frames come only from tasks on the main looper, so nothing is counted until this runs
        // them.
        runTasks(20);
        int seen = frames.get();
        // More than two calls in 20 tasks shows that the listener fires again and again, not just
        // once.
        assertTrue(seen > 2);

        FrameDispatcher.getInstance().removeListener(listener);
        // One more task lets a frame that is already queued finish before the count is taken;
        // after that, 20 tasks must add no calls.
        runTasks(1);
        seen = frames.get();
        runTasks(20);
        assertEquals(seen, frames.get());
    }

    @Test
    public void oneFrameLoopAfterTheAppReturnsBeforeItsPendingFrame() throws Exception {
        final List<Long> frameTimes = new ArrayList<>();
        FrameDispatcher dispatcher = FrameDispatcher.getInstance();
        dispatcher.register();
        dispatcher.addListener(new FrameListener() {
            @Override
            public void onFrameChanged() {
                frameTimes.add(SystemClock.uptimeMillis());
            }
        });
        runTasks(5);
        // The dispatcher's private app-state listener is read by reflection so the test can send
        // the app to the background and back without any activity.
        AppStateListener appState = (AppStateListener) field(FrameDispatcher.class, "appStateListener").get(dispatcher);
        appState.onAppSentToBackground(null);
        appState.onAppReturnedToForeground(null);
        runTasks(20);
        assertTrue(frameTimes.size() > 5);
        // If returning to the foreground started a second frame loop next to the pending frame,
        // two frames would share an uptime and the set would be smaller than the list.
        assertEquals(frameTimes.size(), new HashSet<>(frameTimes).size());
    }

    @Test
    public void fieldSearchesByTypePrefixWaitForTheSharedReflectionLock() throws Exception {
        final FieldFinder finder = new FieldFinder();
        final Field[] found = new Field[1];
        Thread search = new Thread(new Runnable() {
            @Override
            public void run() {
                found[0] = finder.findFieldByTypePrefix(AbstractDralatecConnector.class, "java.lang.String");
            }
        });
        // While the test holds the monitor of this class, the search thread must reach BLOCKED,
        // which shows it locks on the same class object; if it reached TERMINATED instead, the
        // assertion fails.
        synchronized (Class.forName("com.dralatec.traceback.events.ReflectionLock")) {
            search.start();
            while (search.getState() != Thread.State.BLOCKED && search.getState() != Thread.State.TERMINATED) {
                Thread.sleep(1);
            }
            assertEquals(Thread.State.BLOCKED, search.getState());
        }
        // Once the lock is released the search can finish, and the field it finds must be of type
        // String.
        search.join();
        assertEquals(String.class, found[0].getType());
    }

    @Test
    public void viewsFoundByIdAreNotAddedAgainByTheWholeTreeSearch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(7);
        outer.addView(new FrameLayout(activity));
        activity.setContentView(outer);

        List<FrameLayout> found = new ArrayList<>();
        // Only outer has id 7. The set-size check catches outer being added twice, once by the id
        // lookup and once by the whole-tree search.
        ViewFinder.findViewsById(activity, FrameLayout.class, 7, null, false, true, new ArrayList<Integer>(), found);
        assertTrue(found.contains(outer));
        assertEquals(found.size(), new HashSet<>(found).size());
    }

    @Test
    public void deferredTouchListenerSeesTheTouchAsItWas() {
        final List<Float> seen = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        TestAdListener adListener = new TestAdListener(new TestConnector(agent()));
        adListener.replaceOnTouchListener(view, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                seen.add(event.getX());
                return false;
            }
        });

        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0);
        view.dispatchTouchEvent(down);
        // The event is moved after dispatch, but the listener runs only when the looper idles; the
        // asserted 10f rather than 99f shows that it received the event as it was when dispatched.
        down.setLocation(99f, 99f);
        // The agent's connector handler is on the main looper, so idling it runs the deferred
        // touch listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(10f), seen);
    }

    @Test
    public void multiConnectorShutdownReleasesItsOwnAdListeners() {
        IAgent agent = agent();
        // The class is abstract, so an empty anonymous subclass stands in for it.
        AbstractMultiConnector multiConnector = new AbstractMultiConnector(RuntimeEnvironment.getApplication(), agent) {
        };
        TestAdListener adListener = new TestAdListener(new TestConnector(agent));
        multiConnector.addAdListener(adListener);
        multiConnector.shutdown();
        // Shutdown must call destroy on the ad listener that was added to it.
        assertTrue(adListener.destroyed);
    }

    @Test
    public void aRepeatedEventIdIsDroppedWithNoSamplingConfig() {
        // Both arguments are null, so the dispatcher has no sampling config.
        EventDispatcher dispatcher = new EventDispatcher(null, null);
        try {
            dispatcher.sendEvent("ad", "display", "event-1", "first", null, false);
        } catch (Exception stopsAtItsHiddenStrings) {
            // the first send goes on to the event's names, which are hidden strings
        }
        // A send that is not dropped would go as far as the first send did and throw, so this call
        // returning normally shows that the repeated id is dropped.
        dispatcher.sendEvent("ad", "display", "event-1", "again", null, false);
    }

    /** An agent whose connector thread is the main thread and that sets the listeners it is given. */
    private static IAgent agent() {
        final Handler connectorHandler = new Handler(Looper.getMainLooper());
        return (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class<?>[]{IAgent.class},
                (proxy, method, args) -> {
                    // Every other agent method returns null.
                    if (method.getName().equals("getConnectorHandler")) return connectorHandler;
                    if (method.getName().equals("replaceOnTouchListener")) {
                        ((View) args[0]).setOnTouchListener((View.OnTouchListener) args[1]);
                    }
                    return null;
                });
    }

    private static final class TestConnector extends DralatecConnector {
        TestConnector(IAgent agent) {
            super(RuntimeEnvironment.getApplication(), agent);
        }

        /**
         * The tests never read the connector's names or versions, so these return null.
         */
        @Override public void initialize() {}
        @Override public String getConnectorName() { return null; }
        @Override public String getConnectorDisplayName() { return null; }
        @Override public String getConnectorVersion() { return null; }
        @Override public String getSdkVersion() { return null; }
        @Override public String getMinAgentVersion() { return null; }
        @Override public String getMinSdkVersion() { return null; }
        @Override public String getMaxSdkVersion() { return null; }
    }

    private static final class TestAdListener extends ConnectorAdListener {
        boolean destroyed;

        TestAdListener(DralatecConnector connector) {
            super(connector);
        }

        @Override
        public void setupListeners() {
        }

        @Override
        public void register() {
        }

        @Override
        public void destroy() {
            // Records the call so the shutdown test can check it.
            destroyed = true;
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields read through this helper are private.
        field.setAccessible(true);
        return field;
    }

    /** Frames follow each other with no end, so the main looper runs a bounded number of tasks. */
    private static void runTasks(int count) {
        // The count is in tasks, not frames, which is why the frame tests assert lower bounds and
        // compare counts rather than expect exact numbers of frames.
        for (int i = 0; i < count; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    }
}
