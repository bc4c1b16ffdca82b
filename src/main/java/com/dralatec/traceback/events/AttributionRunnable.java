package com.dralatec.traceback.events;

import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.SafeRunnable;

/**
 * Runnable passing a retrieved attribution to the attribution sink
 *
 */
class AttributionRunnable extends SafeRunnable {

   private AdjustAttributionTracker tracker;
    private AttributionSink sink;
    private AdjustAttribution attribution;

    /**
     * Parameterized constructor
     * @param tracker
     *            The tracker that retrieved the attribution
     * @param sink
     *            Receiver of the attribution
     * @param attribution
     *            The attribution retrieved
     */
    AttributionRunnable(final AdjustAttributionTracker tracker,
            final AttributionSink sink, final AdjustAttribution attribution) {
        this.tracker = tracker;
        this.sink = sink;
        this.attribution = attribution;
    }

    private static char[] charKeys = new char[]{
            'a', '\u77f5'
    };
    private static long longKey = 5382486357736781727L;
    /**
     * Runs on the main thread via ThreadPoster. It delivers the source label, the attribution's
     * string fields and the adid, which may be null, in one send call.
     */
    @Override
    public final void safeRun() throws Exception {
        sink.send(decryptString(0, (char)0, 2).intern(),
                AdjustAttributionTracker.collectFieldStrings(attribution), AdjustAttributionTracker.fetchAdid());
    }

    // Decodes an obfuscated string from the key table.
    private static String decryptString(int offset, char key, int length) {
        char[] chars = new char[length];

        for(int i = 0; i < length; ++i) {
            // The product longKey * i wraps in 64 bits, and the cast keeps only the low 16 bits of
            // the combined value.
            chars[i] = (char)(charKeys[offset + i] ^ longKey * (long)i ^ (long)key);
        }

        return new String(chars);
    }
}
