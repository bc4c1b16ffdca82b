package com.fenlelia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

public class TracebackStartTest extends GameTest {

    @Test
    public void theSdksStartFailsAtItsHiddenStringsAndIsCaughtWhileTheAppGoesOn() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("DralatecTraceback");
        assertEquals(1, items.size());
        assertEquals(Log.ERROR, items.get(0).type);
        assertNotNull(items.get(0).throwable);

        activity.GameStarted("");
        assertEquals(Collections.singletonList("Engleski"), sent("SetLanguageAndStartGame"));
    }
}
