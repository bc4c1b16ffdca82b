/*
 * Runs as a SafeRunnable that asks a ChartboostAdListener to install its delegate and, while that
 * fails, re-posts itself on the main thread. The retry delay lives in the static
 * ChartboostAdListener.installRetryDelay, so its doubling carries over to every instance. Once the
 * delay reaches 5000, a debug line is logged and installDelegate(true) is called one last time,
 * whatever it returns.
 */
package com.dralatec.traceback.integrations.chartboost;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

final class DelegateInstallRetry extends SafeRunnable {
    private static long key = -1927014377714204649L;
    // Opaque control-flow counters
    private static int flowState = 1;
    private static int flowCounter;
    private ChartboostAdListener listener;

    DelegateInstallRetry(ChartboostAdListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void safeRun() {
        int step = flowCounter + 63;
        flowState = step % 128;
        // Counter parity picks the argument, true on an even step and false on an odd one; the
        // branch is entered only when that call returns false.
        if ((step % 2 == 0 ? 21 : 75) != 75 ? (!listener.installDelegate(true) ? 44 : 16) != 16
                : (!listener.installDelegate(false) ? 13 : 24) != 24) {
            int innerStep = flowState + 121;
            flowCounter = innerStep % 128;
            int parity = innerStep % 2;
            // Retry with a doubled interval until the limit is reached
            if (ChartboostAdListener.installRetryDelay < 5000) {
                // Starting from a delay of 1000, the reposts wait 1000, 2000 and 4000; the next
                // failing run sees 8000 and stops retrying.
                listener.postDelayedOnMainThread(this, ChartboostAdListener.installRetryDelay);
                ChartboostAdListener.installRetryDelay = ChartboostAdListener.installRetryDelay << 1;
                return;
            }
            LogUtils.LogDebug(decode("")
                    .intern(),
                    decode("")
                    .intern());
            listener.installDelegate(true);
        }
    }

    /** Decodes an obfuscated string constant. */
    private static String decode(String encoded) {
        Object source = encoded;
        if (encoded != null) {
            int step = flowCounter + 95;
            flowState = step % 128;
            if ((step % 2 == 0 ? 21 : 27) != 27) {
                source = encoded.toCharArray();
                try {
                    ((DelegateInstallRetry) null).baseHashCode();
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                source = encoded.toCharArray();
            }
        }
        // The first char is the seed; each later char is XORed with its index times the seed and
        // with key, so the result is one char shorter than the input.
        char[] chars = (char[]) source;
        char seed = chars[0];
        int length = chars.length;
        int index = 1;
        char[] result = new char[length - 1];
        while ((index < chars.length ? 47 : 88) != 88) {
            int loopStep = flowCounter + 23;
            flowState = loopStep % 128;
            int loopParity = loopStep % 2;
            result[index - 1] = (char) (int) (chars[index] ^ index * seed ^ key);
            index++;
            int nextStep = flowCounter + 125;
            flowState = nextStep % 128;
            int nextParity = nextStep % 2;
        }
        return new String(result);
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
