package com.dralatec.traceback.events;

import com.dralatec.traceback.SafeRunnable;

final class FailureReport extends SafeRunnable {
    private static char keyChar = '\u861c';
    private static int counter = 1;
    private static int stateIndex;
    private static int xorInt;
    private static long xorLong;
    private EventCallback callback;
    private AsyncFetch fetch;
    private PendingEvent pendingEvent;

    FailureReport(AsyncFetch asyncFetch, PendingEvent pendingEvent, EventCallback eventCallback) {
        this.fetch = asyncFetch;
        this.pendingEvent = pendingEvent;
        this.callback = eventCallback;
    }

    @Override
    public final void safeRun() throws Exception {
        int errorCode;
        if (this.pendingEvent == null) {
            errorCode = -1;
            int step = counter + 41;
            stateIndex = step % 128;
            int i = step % 2;
        } else {
            int step = counter + 125;
            stateIndex = step % 128;
            if (step % 2 != 0) {
                errorCode = this.pendingEvent.getOrigin().getStatusCode();
                int length = ((Object[]) null).length;
            } else {
                errorCode = this.pendingEvent.getOrigin().getStatusCode();
            }
        }
        this.callback.onError(this.pendingEvent, getString('\u908e', -114975579, "", "\u0000\u0000\u0000\u0000", "").intern() + errorCode);
    }

    private static String getString(char offset, int shift, String data, String key, String key2) {
        int step = stateIndex + 61;
        counter = step % 128;
        int i = step % 2;
        char[] input = key2 != null ? key2.toCharArray() : null;
        char[] buffer = key != null ? key.toCharArray() : null;
        char[] buffer2 = null;
        if (data != null) {
            int step2 = counter + 33;
            stateIndex = step2 % 128;
            int i2 = step2 % 2;
            buffer2 = data.toCharArray();
        }
        buffer2 = buffer2.clone();
        buffer = buffer.clone();
        buffer2[0] = (char) (offset ^ buffer2[0]);
        buffer[2] += (char) shift;
        int bufLength = input.length;
        char[] outBuf = new char[bufLength];
        int index = 0;
        while (index < bufLength) {
            int step2 = counter + 61;
            stateIndex = step2 % 128;
            if (step2 % 2 != 0) {
                CharMixer.mix(buffer2, buffer, index);
                outBuf[index] = (char) (((input[index] | buffer2[(index - 2) * 2]) + xorLong) | xorInt | keyChar);
                index += 127;
                continue;
            }
            CharMixer.mix(buffer2, buffer, index);
            outBuf[index] = (char) (input[index] ^ buffer2[(index + 3) % 4] ^ xorLong ^ xorInt ^ keyChar);
            index++;
        }
        return new String(outBuf);
    }
}
