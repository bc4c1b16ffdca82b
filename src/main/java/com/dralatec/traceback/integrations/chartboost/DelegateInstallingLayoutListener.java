/*
 * On each layout change of a view it is registered on, asks a ChartboostAdListener to install its
 * delegate with true. An exception from that call is sent as an integration error through the
 * listener's agent, with three strings built by decode, and the method returns early.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.view.View;

final class DelegateInstallingLayoutListener implements View.OnLayoutChangeListener {
    // Opaque control-flow counters
    private static int flowState = 1;
    private static int flowCounter;
    private static char[] encodedChars = {};
    private static long key = 1542658210811094722L;
    private ChartboostAdListener listener;

    DelegateInstallingLayoutListener(ChartboostAdListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // These counter updates only change the shared static state; nothing in this method
        // depends on them.
        int step = flowCounter + 59;
        flowState = step % 128;
        int parity = step % 2;
        try {
            listener.installDelegate(true);
        } catch (Exception e) {
            listener.getAgent()
                    .sendErrorForIntegration(decode(27, 0, '\0').intern(), decode(32, 27, '\u1842').intern(),
                    decode(10, 59, '\0').intern(), e);
            return;
        }
        int nextStep = flowState + 7;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    /** Decodes an obfuscated string constant. */
    private static String decode(int length, int offset, char mask) {
        int step = flowState + 41;
        flowCounter = step % 128;
        int parity = step % 2;
        // Builds length chars from encodedChars starting at offset, each XORed with its index
        // times key and with mask; the counters are only bumped, not read.
        char[] chars = new char[length];
        int index = 0;
        while ((index < length ? 0 : 1) != 1) {
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * key ^ mask);
            index++;
            int loopStep = flowState + 25;
            flowCounter = loopStep % 128;
            int loopParity = loopStep % 2;
        }
        return new String(chars);
    }
}
