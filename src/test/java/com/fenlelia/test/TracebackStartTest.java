/*
 * Checks that the traceback SDK's start, run as in a fresh process, fails with a single error
 * logged under its tag, and that the game still starts afterwards.
 */
package com.fenlelia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Log;

import com.dralatec.traceback.DralatecTraceback;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

public class TracebackStartTest extends GameTest {

    /** As in a fresh process: the SDK, which starts once per process, has not started yet. */
    @Before
    @Override
    public void startActivity() {
        try {
            java.lang.reflect.Field started = DralatecTraceback.class.getDeclaredField("started");
            started.setAccessible(true);
            // With the static started flag false, this activity's start runs the SDK's start
            // instead of passing over it as already done.
            started.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field makes the test fail here instead of running against
            // an SDK that has already started.
            throw new AssertionError(e);
        }
        super.startActivity();
    }

    @Test
    public void theSdksStartFailsAtItsHiddenStringsAndIsCaughtWhileTheAppGoesOn() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("DralatecTraceback");
        assertEquals(1, items.size());
        assertEquals(Log.ERROR, items.get(0).type);
        assertNotNull(items.get(0).throwable);

        activity.GameStarted("");
        // "Engleski" is expected to be sent under SetLanguageAndStartGame after GameStarted, which
        // shows that the activity kept working past the logged error.
        assertEquals(Collections.singletonList("Engleski"), sent("SetLanguageAndStartGame"));
    }
}
