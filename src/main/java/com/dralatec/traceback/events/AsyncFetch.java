/*
 * Runs one request on an AsyncTask worker thread and reports its outcome to an EventCallback.
 * doInBackground expects the callback at argument 0 and a RemoteFetcher.ResultProvider at argument
 * 1. If the fetcher's network receiver reports a connection, it calls the provider and posts a
 * SuccessReport, a FailureReport or an error callback through ThreadPoster. If not, it registers a
 * ReadyContinuation, which later sends the same pair back through the fetcher's runTask. getString
 * builds text from the shared encodedTable.
 */
package com.dralatec.traceback.events;

import android.os.AsyncTask;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

/**
 * Background task that runs a request once the store is ready, or waits for it otherwise.
 */
final class AsyncFetch extends AsyncTask<Object, Object, Object> {
    private static int stateIndex = 1;
    private static int counter;
    private static char[] encodedTable = {};
    /**
     * Owning fetcher. ReadyContinuation reaches its networkReceiver and runTask through this
     * field.
     */
    final RemoteFetcher fetcher;

    AsyncFetch(RemoteFetcher remoteFetcher) {
        this.fetcher = remoteFetcher;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        int step = counter + 111;
        stateIndex = step % 128;
        int i = step % 2;
        // Fewer than two arguments throws ArrayIndexOutOfBoundsException, and wrong types throw
        // ClassCastException, before anything is reported.
        EventCallback callback = (EventCallback) args[0];
        RemoteFetcher.ResultProvider resultProvider = (RemoteFetcher.ResultProvider) args[1];
        if (this.fetcher.networkReceiver.isConnected()) {
            try {
                // The provider runs on this worker thread. Exceptions from it or from
                // extractPayload are caught below and reported as onError with a null event.
                PendingEvent result = resultProvider.provide();
                if (result != null) {
                    String serialized = HttpClient.extractPayload(result);
                    LogUtils.LogDebug(RemoteFetcher.logTag, getString(new int[]{}, "", true).intern() + serialized);
                    // Outcomes are handed to ThreadPoster instead of calling the callback directly
                    // from this worker thread.
                    ThreadPoster.runOnMainThread(new SuccessReport(this, callback, result));
                } else {
                    // A null result goes to FailureReport, which reports error code -1 when its
                    // event is null.
                    ThreadPoster.runOnMainThread(new FailureReport(this, result, callback));
                }
            } catch (Exception e) {
                // Captured in a final local so the anonymous runnable can read it after this
                // method returns.
                final String message = getString(new int[]{}, "", false).intern() + e.getLocalizedMessage();
                ThreadPoster.runOnMainThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        callback.onError(null, message);
                    }
                });
            }
        } else {
            // No request is made now. The continuation resubmits through runTask, which creates a
            // fresh AsyncFetch rather than reusing this task.
            this.fetcher.networkReceiver.addListener(new ReadyContinuation(this, callback, resultProvider));
            int step2 = counter + 7;
            stateIndex = step2 % 128;
            int i2 = step2 % 2;
        }
        step = stateIndex + 1;
        counter = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
            return null;
        }
        // The task result is unused: callers learn the outcome only through the callback.
        return null;
    }

    /**
     * order[0] is the start offset in encodedTable, order[1] the length, order[2] a value
     * subtracted from each char and order[3] a rotation amount. When input is non-null, its
     * ISO-8859-1 bytes steer a per-char rebuild.
     */
    private static String getString(int[] order, String input, boolean startAtLeft) {
        try {
            byte[] bytes = null;
            int step = counter + 109;
            stateIndex = step % 128;
            if (step % 2 == 0) {
                ((AsyncFetch) null).superHashCode();
                if (input != null) {
                    bytes = input.getBytes("ISO-8859-1");
                }
            } else if (input != null) {
                bytes = input.getBytes("ISO-8859-1");
            }
            int orderIndex = order[0];
            int size = order[1];
            int expected = order[2];
            int value = order[3];
            char[] table = encodedTable;
            char[] result = new char[size];
            // An offset or length outside encodedTable throws, and the exception propagates
            // through rethrow.
            System.arraycopy(table, orderIndex, result, 0, size);
            char[] positionMap;
            if (bytes != null) {
                positionMap = new char[size];
                char last = 0;
                for (int mapIndex = 0; mapIndex < size; mapIndex++) {
                    if (bytes[mapIndex] == 1) {
                        int step2 = stateIndex + 9;
                        counter = step2 % 128;
                        if (step2 % 2 != 0) {
                            positionMap[mapIndex] = (char) ((result[mapIndex] << 0) % 1 + last);
                        } else {
                            positionMap[mapIndex] = (char) ((result[mapIndex] << 1) + 1 - last);
                        }
                    } else {
                        // Each char becomes twice the table char minus the previous output char.
                        // For example, table chars 4 and 5 with bytes 0 give 8, then 10 - 8 = 2.
                        positionMap[mapIndex] = (char) ((result[mapIndex] << 1) - last);
                    }
                    last = positionMap[mapIndex];
                }
            } else {
                positionMap = result;
            }
            if (value > 0) {
                int step2 = stateIndex + 113;
                counter = step2 % 128;
                if (step2 % 2 != 0) {
                    char[] temp = new char[size];
                    System.arraycopy(positionMap, 0, temp, 1, size);
                    System.arraycopy(temp, 0, positionMap, size >>> value, value);
                    System.arraycopy(temp, value, positionMap, 1, size / value);
                } else {
                    char[] temp = new char[size];
                    System.arraycopy(positionMap, 0, temp, 0, size);
                    int split = size - value;
                    // Rotates left by value. With size 5 and value 2, "abcde" becomes "cdeab".
                    System.arraycopy(temp, 0, positionMap, split, value);
                    System.arraycopy(temp, value, positionMap, 0, split);
                }
            }
            char[] output;
            if (startAtLeft) {
                output = new char[size];
                int b = 0;
                while (b < size) {
                    int step2 = counter + 11;
                    stateIndex = step2 % 128;
                    if (step2 % 2 == 0) {
                        output[b] = positionMap[(size + b) % 1];
                        b += 42;
                        continue;
                    }
                    // Reverses the chars, so "abc" becomes "cba".
                    output[b] = positionMap[size - b - 1];
                    b++;
                }
            } else {
                output = positionMap;
            }
            if (expected > 0) {
                int step2 = stateIndex + 23;
                counter = step2 % 128;
                int mapIndex = step2 % 2 != 0 ? 1 : 0;
                for (; mapIndex < size; mapIndex++) {
                    // Subtracts order[2] from every char from mapIndex onward. The subtraction
                    // wraps within the char range.
                    output[mapIndex] -= order[2];
                }
            }
            String text = new String(output);
            step = stateIndex + 29;
            counter = step % 128;
            if (step % 2 != 0) {
                int length = 62 / 0;
                return text;
            }
            return text;
        } catch (Throwable thrown) {
            // Every Throwable, including the checked UnsupportedEncodingException from getBytes,
            // is passed on unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // declared return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
