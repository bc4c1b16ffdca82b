/*
 * Builds a full request key from a caller key, a category string, a version and a suffix. It
 * answers at once with whatever the persistent store holds for the derived cache key and schedules
 * a remote refresh through the settings manager. Requests made before flush() wait in a pending
 * list and are replayed when flush() runs; later ones are enqueued immediately. Each
 * ValueFetchCallback leads to a freshness check and possibly a FetchTask, which stores the value
 * and then delivers it. Constant strings come from decodeString, which relies on keyChars and
 * xorKey being set in the static initializer.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads remote values, caching them for later retrieval.
 */
public final class ValueLoader
{
    /**
     * Source table that decodeString reads from; each decoded string comes from keyChars[offset]
     * to keyChars[offset + length - 1].
     */
    private static char[] keyChars;
    private static long xorKey;
    /**
     * cursor and counter are shared static step values that most methods advance modulo 128. Their
     * parity picks branches in fetchValue, fetchAlternate, getBaseUrl, getManager and
     * decodeString.
     */
    static int cursor;
    static int counter = 1;
    /**
     * Key that FetchTask passes to UrlUtils.decryptAes for encrypted responses; it is set once in
     * the static initializer.
     */
    static String sharedKey;
    RemoteFetcher fetcher;
    
    private String baseUrl;
    /**
     * Cache that lookupOrQueue reads synchronously and that FetchTask writes with putTimestamped.
     */
    AsyncKeevaStore store;
    SettingsManager manager;
    
    /**
     * Guarded by this. flush() sets it to true and nothing shown resets it; from then on
     * lookupOrQueue enqueues directly.
     */
    private boolean ready = false;
    /**
     * Guarded by this; holds the deferred enqueue actions until flush() copies and clears them.
     */
    private List<Runnable> pending = new ArrayList<Runnable>();
    /**
     * fromCache and loaded are written by ValueFetchListener. loaded makes only the first
     * freshness answer stick, and FetchTask starts only while fromCache is true.
     */
    boolean fromCache = false;
    boolean loaded = false;

    /**
     * Creates a loader backed by a persistent store.
     * @param context application context
     * @param manager settings manager
     * @param fetcher remote fetcher instance
     * @param baseUrl base URL prefix for building requests
     */
    public ValueLoader(Context context, SettingsManager manager, RemoteFetcher fetcher, String baseUrl)
    {
        this.manager = manager;
        // The store is built from the context and two decoded strings; it is the one cache shared
        // by lookupOrQueue and FetchTask.
        this.store = new AsyncKeevaStore(context, decodeString(0, '\u1747', 24).intern(), decodeString(24, '\0', 17).intern());
        this.fetcher = fetcher;
        this.baseUrl = baseUrl;
    }

    /**
     * Reads baseUrl under the instance lock and advances the shared step values as a side effect.
     */
    private synchronized String getBaseUrl()
    {
        int step = cursor + 121;
        counter = step % 128;
        int parity = step % 2;
        String result = this.baseUrl;

        int next = counter + 83;
        cursor = next % 128;
        int marker;
        if (next % 2 == 0)
        {
            marker = 7;
        }
        else
        {
            marker = 96;
        }

        if (marker != 96)
        {
            return result;
        }

        try
        {
            int size = ((Object[]) null).length;
            return result;
        }
        catch (Throwable e)
        {
            throw e;
        }
    }

    /**
     * Marks the loader ready and runs the queued requests.
     */
    public final void flush()
    {
        List<Runnable> pendingCopy;
        // ready is set, and pending is copied and cleared, inside one lock, so no request can be
        // added between the copy and the clear.
        synchronized (this)
        {
            this.ready = true;
            pendingCopy = new ArrayList<Runnable>(this.pending);
            this.pending.clear();
        }

        // The tasks run outside the lock, so each enqueue does not hold this loader's monitor.
        // Requests arriving meanwhile already see ready as true.
        for (Runnable task : pendingCopy)
        {
            task.run();
        }
    }

    /**
     * Fetches a value with the given version.
     * @param key storage key
     * @param version version identifier
     * @param listener callback receiving the value
     * @return immediately available value or null
     */
    public final String fetchValue(String key, String version, OnValueReceivedListener listener)
    {
        int step = cursor + 19;
        counter = step % 128;
        int parity = step % 2;
        int length;
        String type;
        int offset;
        // The parity of cursor + 19 picks which category and suffix slices are used, so the choice
        // depends on step state left by earlier calls.
        if (parity == 0)
        {
            type = decodeString(3, '\0', 2).intern();
            offset = 107;
            length = 90;
        }
        else
        {
            type = decodeString(41, '\0', 2).intern();
            offset = 43;
            length = 6;
        }

        // Reads length chars from offset, for example 90 chars starting at keyChars[107] on the
        // even branch.
        String suffix = decodeString(offset, '\u741e', length).intern();
        // Returns the cached value for the derived key, or null when key or version is empty.
        String result = this.buildRequest(key, type, version, suffix, listener);
        int next = counter + 71;
        cursor = next % 128;
        if (next % 2 == 0)
        {
            return result;
        }

        try
        {
            int trap = 88 / 0;
            return result;
        }
        catch (Throwable e)
        {
            throw e;
        }
    }

    /**
     * Fetches using the default category and version.
     * @param key storage key
     * @param version version identifier
     * @param listener callback receiving the value
     * @return immediately available value or null
     */
    public final String fetchDefault(String key, String version, OnValueReceivedListener listener)
    {
        int step = counter + 75;
        cursor = step % 128;
        int parity = step % 2;
        // Uses the same suffix slice as fetchValue's odd branch (offset 43, length 6) but a fixed
        // category slice starting at offset 49.
        String result = this.buildRequest(key, decodeString(49, '\0', 2).intern(), version, decodeString(43, '\u741e', 6).intern(), listener);
        int next = counter + 107;
        cursor = next % 128;
        if (next % 2 == 0)
        {
            return result;
        }

        try
        {
            int trap = 59 / 0;
            return result;
        }
        catch (Throwable e)
        {
            throw e;
        }
    }

    /**
     * Fetches using the alternate category.
     * @param key storage key
     * @param version version identifier
     * @param listener callback receiving the value
     * @return immediately available value or null
     */
    public final String fetchAlternate(String key, String version, OnValueReceivedListener listener)
    {
        int step = counter + 109;
        cursor = step % 128;
        String type;
        int offset;
        int length;
        // The parity of counter + 109 chooses between two category and suffix slices, for example
        // offset 66 and length 3 for the category when the step is odd.
        if (step % 2 != 0)
        {
            type = decodeString(66, '\u7ce9', 3).intern();
            offset = 32;
            length = 27;
        }
        else
        {
            type = decodeString(51, '\u7ce9', 4).intern();
            offset = 55;
            length = 8;
        }

        String suffix = decodeString(offset, '\u9076', length).intern();
        String result = this.buildRequest(key, type, version, suffix, listener);
        int next = counter + 65;
        cursor = next % 128;
        if (next % 2 == 0)
        {
            return result;
        }

        try
        {
            int size = ((Object[]) null).length;
            return result;
        }
        catch (Throwable e)
        {
            throw e;
        }
    }

    /**
     * Exposes the underlying settings manager.
     * @return settings manager
     */
    public final SettingsManager getManager()
    {
        int step = counter + 111;
        cursor = step % 128;
        byte marker;
        if (step % 2 != 0)
        {
            marker = 1;
        }
        else
        {
            marker = 0;
        }

        if (marker != 1)
        {
            return this.manager;
        }
        else
        {
            SettingsManager result = this.manager;

            try
            {
                int size = ((Object[]) null).length;
            }
            catch (Throwable e)
            {
                throw e;
            }

            return result;
        }
    }

    /**
     * Returns null, without touching the store or the manager, unless both key and version are
     * non-empty; TextUtils.isEmpty treats null and "" alike. Otherwise the full key joins a
     * decoded prefix, key, the one-char string at offset 72, type, another decoded piece, version,
     * the one-char string at offset 78 and suffix.
     */
    private String buildRequest(String key, String type, String version, String suffix, OnValueReceivedListener listener)
    {
        int step = counter + 123;
        cursor = step % 128;
        int parity = step % 2;
        if (!TextUtils.isEmpty(key))
        {
            int next = cursor + 71;
            counter = next % 128;
            int nextParity = next % 2;
            if (!TextUtils.isEmpty(version))
            {
                return this.lookupOrQueue((new StringBuilder()).append(decodeString(63, '\u82cc', 9).intern()).append(key).append(decodeString(72, '\u61a2', 1).intern()).append(type).append(decodeString(73, '\0', 5).intern()).append(version).append(decodeString(78, '\0', 1).intern()).append(suffix).toString(), listener);
            }
        }

        int last = cursor + 31;
        counter = last % 128;
        int lastParity = last % 2;
        return null;
    }

    /**
     * Returns the stored value straight away. The remote refresh happens later and reaches the
     * listener on its own.
     */
    private String lookupOrQueue(String fullKey, OnValueReceivedListener listener)
    {
        String baseUrl = this.getBaseUrl();
        // The URL joins baseUrl and fullKey with the same one-char string at offset 72 that
        // buildRequest placed inside fullKey.
        final String url = baseUrl + decodeString(72, '\u61a2', 1).intern() + fullKey;
        // replace swaps every occurrence, so the cache key is fullKey with each offset-72 char
        // turned into the offset-78 string.
        final String key = fullKey.replace(decodeString(72, '\u61a2', 1).intern(), decodeString(78, '\0', 1).intern());

        // Requests made before flush() are queued until the loader is ready.
        boolean enqueueNow = true;
        synchronized (this)
        {
            // Checking ready and adding to pending under one lock means a request can never be
            // left in pending after flush() has drained it.
            if (!this.ready)
            {
                // key, url and listener are captured finals. The runnable runs later on whichever
                // thread calls flush().
                this.pending.add(new SafeRunnable()
                {
                    @Override
                    public final void safeRun()
                    {
                        manager.enqueue(new ValueFetchCallback(ValueLoader.this, key, url, listener), false);
                    }
                });
                enqueueNow = false;
            }
        }

        if (enqueueNow)
        {
            this.manager.enqueue(new ValueFetchCallback(this, key, url, listener), false);
        }

        return this.store.getValue(key);
    }

    // Decodes an obfuscated string constant from keyChars.
    private static String decodeString(int offset, char key, int length)
    {
        int step = cursor + 111;
        counter = step % 128;
        char[] chars;
        int index;
        if (step % 2 == 0)
        {
            chars = new char[length];
            index = 1;
        }
        else
        {
            chars = new char[length];
            index = 0;
        }

        while (index < length)
        {
            // Each char is keyChars[offset + index] XORed with index * xorKey and with the
            // per-call key, and the cast keeps the low 16 bits. At index 0 the middle term is 0,
            // leaving keyChars[offset] ^ key.
            chars[index] = (char) (keyChars[offset + index] ^ index * xorKey ^ key);
            index++;
        }

        String result = new String(chars);
        int next = counter + 103;
        cursor = next % 128;
        if (next % 2 != 0)
        {
            try
            {
                int size = ((Object[]) null).length;
                return result;
            }
            catch (Throwable e)
            {
                throw e;
            }
        }

        return result;
    }

    /**
     * Must run before any decodeString call, because decodeString reads both keyChars and xorKey.
     */
    static void initKeys()
    {
        keyChars = new char[]{};
        xorKey = 3191957916573166499L;
    }

    static
    {
        initKeys();
        // Relies on initKeys() having run on the line above; FetchTask later reads sharedKey when
        // decrypting.
        sharedKey = decodeString(79, '\u15f1', 70).intern();
        int step = counter + 23;
        cursor = step % 128;
        int parity = step % 2;
    }
}
