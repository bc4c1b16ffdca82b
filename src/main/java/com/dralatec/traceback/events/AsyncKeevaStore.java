/*
 * Wraps a Keeva store, given a context, name and init vector, with a blocking and an asynchronous
 * form of each read and write, all through Keeva's non-encrypted-key methods. Each async method
 * posts its work to one background Handler that every instance shares, so queued operations run
 * one at a time in the order they were posted. Reads hand their result to
 * ThreadPoster.runOnMainThread for the listener, while writes report nothing back. putTimestamped
 * and isFresh share a companion key, built by appending a suffix to the key, that holds the write
 * time in milliseconds.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;

public final class AsyncKeevaStore {
    public interface MapResultListener {
        void onResult(HashMap<String, String> map);
    }

    public interface StringResultListener {
        void onResult(String value);
    }

    public interface BooleanResultListener {
        void onResult(boolean result);
    }

    public interface CompletionListener {
        void onDone();
    }

    /**
     * Created lazily under the class lock, so one HandlerThread serves all instances for the life
     * of the process; its name comes from unscramble.
     */
    private static Handler handler;
    public static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(unscramble("").intern());
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /**
     * The four chars unscramble passes to CharCipher.transform, in the order D, B, C, A.
     */
    private static char keyPartA = '\u743E';
    private static char keyPartB = '\uC09C';
    private static char keyPartC = '\u026C';
    private static char keyPartD = '\uCE78';

    private Keeva keeva;

    public AsyncKeevaStore(Context context, String name, String initVector) {
        // The flag is OR-ed, so LogUtils.logDebug can switch KeevaConfig debug logging on but
        // never switches it off.
        KeevaConfig.logDebug |= LogUtils.logDebug;
        keeva = new Keeva(context, name, initVector);
    }

    public final int countForKey(String key) {
        return keeva.countForNonEncryptedQuery(key);
    }

    public final HashMap<String, String> getEntries(String keyQuery) {
        return keeva.getForNonEncryptedQuery(keyQuery);
    }

    /**
     * The query runs on the background handler, and the map it returns is then posted through
     * ThreadPoster.runOnMainThread to the listener; the two SafeRunnable hops keep the listener
     * off the background thread.
     */
    public final void getEntriesAsync(String keyQuery, final MapResultListener listener) {
        getHandler().post(new SafeRunnable() {
            @Override
            public void safeRun() {
                final HashMap<String, String> result = getEntries(keyQuery);
                ThreadPoster.runOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        listener.onResult(result);
                    }
                });
            }
        });
    }

    public final HashMap<String, String> getEntriesLimited(String keyQuery, int limit) {
        return keeva.getForNonEncryptedQuery(keyQuery, limit);
    }

    public final String getValue(String key) {
        return keeva.getForNonEncryptedKey(key);
    }

    public final void getValueAsync(String key, final StringResultListener listener) {
        getHandler().post(new SafeRunnable() {
            @Override
            public void safeRun() {
                final String result = getValue(key);
                ThreadPoster.runOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        listener.onResult(result);
                    }
                });
            }
        });
    }

    public final void removeValue(String key) {
        keeva.removeForNonEncryptedKey(key);
    }

    /**
     * Fire and forget: the removal is only queued behind earlier posted tasks, and the caller gets
     * no signal when it has run.
     */
    public final void removeValueAsync(String key) {
        getHandler().post(new SafeRunnable() {
            CompletionListener listener = null;
            @Override
            public void safeRun() {
                removeValue(key);
            }
        });
    }

    public final void putValue(String key, String value) {
        keeva.putForNonEncryptedKey(key, value);
    }

    public final void putValueAsync(String key, String value) {
        getHandler().post(new SafeRunnable() {
            CompletionListener listener = null;
            @Override
            public void safeRun() {
                putValue(key, value);
            }
        });
    }

    /**
     * Two separate writes: the value under key, then the current time in milliseconds under key
     * plus the suffix, which isFresh reads back.
     */
    public final void putTimestamped(String key, String value) {
        keeva.putForNonEncryptedKey(key, value);
        String countKey = key + unscramble("").intern();
        String timeInMillis = Long.toString(UrlUtils.currentTimeMillis());
        keeva.putForNonEncryptedKey(countKey, timeInMillis);
    }

    public final void putTimestampedAsync(String key, String value) {
        final String k = key;
        final String v = value;
        getHandler().post(new SafeRunnable() {
            CompletionListener listener = null;
            @Override
            public void safeRun() {
                putTimestamped(k, v);
            }
        });
    }

    /**
     * Returns false only when a timestamp exists and less than millis has passed since it was
     * written; stored 1000, now 1500, millis 1000 gives 500 < 1000, so false, while a missing
     * timestamp or 1000 or more elapsed gives true.
     */
    public final boolean isFresh(String key, long millis) {
        String timestampKey = key + unscramble("").intern();
        String timestampValue = keeva.getForNonEncryptedKey(timestampKey);
        if (timestampValue != null) {
            // A stored value that is not a decimal long makes Long.parseLong throw a
            // NumberFormatException.
            long oldTimeInMillis = Long.parseLong(timestampValue);

            // timeout not yet reached
            if (UrlUtils.currentTimeMillis() - oldTimeInMillis < millis) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same pattern as getEntriesAsync: isFresh runs on the background handler and the boolean goes
     * to the listener through ThreadPoster.runOnMainThread.
     */
    public final void checkFreshAsync(String key, long millis, final BooleanResultListener listener) {
        final String k = key;
        final long time = millis;
        getHandler().post(new SafeRunnable() {
            @Override
            public void safeRun() {
                final boolean fresh = isFresh(k, time);
                ThreadPoster.runOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        listener.onResult(fresh);
                    }
                });
            }
        });
    }

    // Decodes an encoded string constant two chars at a time; the first decoded char holds the length.
    private static String unscramble(String s) {
        char[] value = (s != null ? s.toCharArray() : null);
        char[] new_value = new char[value.length];
        char[] partialCrypt = new char[2];
        // Reads s in pairs, so its length must be even; each pair is transformed in place in
        // partialCrypt and copied into the same positions of new_value.
        for (int i = 0; i < value.length; i+=2) {
            partialCrypt[0] = value[i];
            partialCrypt[1] = value[i+1];
            CharCipher.transform(partialCrypt, keyPartD, keyPartB, keyPartC, keyPartA);
            new_value[i] = partialCrypt[0];
            new_value[i+1] = partialCrypt[1];
        }
        return new String(new_value, 1, new_value[0]);
    }
}
