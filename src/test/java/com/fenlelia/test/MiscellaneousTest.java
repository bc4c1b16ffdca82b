/*
 * Checks the activity's small utility bridges: a toast, the clipboard, and MiscellaneousFunction.
 * Given one value that is a link, MiscellaneousFunction opens it with a view intent; given two
 * values, it shares text through a chooser.
 */
package com.fenlelia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MiscellaneousTest extends GameTest {

    @Test
    public void toastMessageShowsTheText() {
        activity.ToastMessage("Saved!");
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyTextToClipboardLeavesTheText() {
        activity.CopyTextToClipboard("CODE-123");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, where the copied text is expected.
        assertEquals("CODE-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aLinkIsOpenedWithAViewIntent() {
        activity.MiscellaneousFunction("market://details?id=com.fenlelia.test");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.fenlelia.test", started.getDataString());
    }

    @Test
    public void twoValuesAreSharedThroughAChooser() {
        activity.MiscellaneousFunction("Share with", "Play with me!");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps the send intent: the second value becomes the send intent's text, and
        // the first becomes the chooser title.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Play with me!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMessageThatIsNoLinkOpensNothing() {
        // Neither an empty string nor plain text such as rate_us starts any activity.
        activity.MiscellaneousFunction("");
        activity.MiscellaneousFunction("rate_us");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
