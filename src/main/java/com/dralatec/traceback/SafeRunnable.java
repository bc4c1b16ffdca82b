/*
 * Gives posted work a run method that never lets a throwable escape. Subclasses put their work in
 * safeRun. run catches whatever it throws and hands it to onThrowableCaught, which reports it
 * through ErrorLogger with the runnable's runtime class name and writes two error log lines.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.events.ErrorLogger;

/**
 * This abstract runnable catches any throwable from {@link #safeRun()} and reports it instead of
 * propagating it.
 */
public abstract class SafeRunnable implements Runnable {

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Throwable throwable) {
            try {
                onThrowableCaught(throwable);
            } catch (Throwable tt) {
                // Do nothing if the catching itself failed.
            }
        }
    }

    public abstract void safeRun() throws Exception;

    public void onThrowableCaught(Throwable t) {
        ErrorLogger.reportError(decodeChunk(0, (char) 0, 21).intern(),
                decodeChunk(21, (char) 0, 15).intern() + getClass().getName(),
                decodeChunk(36, (char) 63212, 6).intern() + getClass().getName()
                + decodeChunk(42, (char) 5578, 1).intern(),
                t);
        LogUtils.LogError(decodeChunk(0, (char) 0, 21).intern(),
                decodeChunk(21, (char) 0, 15).intern() + getClass().getName());
        LogUtils.LogError(decodeChunk(0, (char) 0, 21).intern(),
                decodeChunk(43, (char) 29793, 8).intern(),
                t);
    }

    private static char[] encodedChars = {};
    private static long decodeKey = 8781136027650641040L;

    /**
     * Builds a string from count entries of encodedChars starting at start. Each char is XORed
     * with its index times decodeKey and with mask, and the long result is cut to a char by the
     * cast.
     */
    private static String decodeChunk(int start, char mask, int count) {
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            chars[i] = (char) (encodedChars[start + i] ^ i * decodeKey ^ mask);
        }
        return new String(chars);
    }
}
