/*
 * Runs one remote fetch on an AsyncTask worker thread; args carry the request URL, the cache key
 * and the listener. If the network receiver reports no connection, either before the request or
 * after it fails, a RetryAction is registered that later restarts the flow through the settings
 * manager. A 200 response is parsed as JSON. When one field is non-empty, the payload is decrypted
 * with ValueLoader.sharedKey and two other fields; otherwise the raw body is used. A non-empty
 * payload that passes a charset check is stored with a timestamp and delivered to the listener
 * through DeliverRunnable.
 */
package com.dralatec.traceback.events;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.json.JSONObject;

final class FetchTask extends AsyncTask<Object, Object, Object>
{
    /**
     * Subtracted from every char that decodeString produces; set once in the static block.
     */
    private static int retryCount;
    private static int fallbackCount;
    /**
     * Path to the loader, its store and the network receiver via owner.callback.loader;
     * RetryAction reads it the same way.
     */
    final ValueFetchListener owner;
    /**
     * lastIndex and fallbackCount are only stepped modulo 128 against each other and never feed
     * into any returned value.
     */
    private static int lastIndex;

    FetchTask(ValueFetchListener owner)
    {
        this.owner = owner;
    }

    /**
     * Every path returns null. Results leave only through the loader's store and DeliverRunnable.
     */
    @Override
    protected final Object doInBackground(Object... args)
    {
        fetch:
        {
            try
            {
                // The order must match the arguments ValueFetchListener passes to
                // UrlUtils.executeTask: URL, cache key, listener. A wrong type throws
                // ClassCastException, which the outer catch logs.
                final String fullKey = (String) args[0];
                final String cacheKey = (String) args[1];
                final OnValueReceivedListener listener = (OnValueReceivedListener) args[2];
                // Offline at the start, so the request is not tried; a RetryAction takes over once
                // the receiver calls it.
                if (!this.owner.callback.loader.fetcher.getNetworkReceiver().isConnected())
                {
                    this.owner.callback.loader.fetcher.getNetworkReceiver().addListener(new RetryAction(this, fullKey, cacheKey, listener));
                    return null;
                }

                try
                {
                    PendingEvent response = HttpClient.get(fullKey);
                    // A null response or any status other than 200 is dropped. A retry is
                    // registered only if the connection has since gone, so a server error while
                    // online gets no retry.
                    if (response == null || response.getOrigin().getStatusCode() != HttpURLConnection.HTTP_OK)
                    {
                        if (!this.owner.callback.loader.fetcher.getNetworkReceiver().isConnected())
                        {
                            this.owner.callback.loader.fetcher.getNetworkReceiver().addListener(new RetryAction(this, fullKey, cacheKey, listener));
                        }

                        return null;
                    }

                    String payload = HttpClient.extractPayload(response);
                    JSONObject json = new JSONObject(payload);
                    // Only a non-empty value here makes the body count as encrypted. optString
                    // yields an empty string for absent fields, so missing iv or tag fields reach
                    // decryptAes as empty strings.
                    String encrypted = json.optString(decodeString(3, 1, 160, false, "").intern());
                    if (!TextUtils.isEmpty(encrypted))
                    {
                        String iv = json.optString(decodeString(2, 1, 168, true, "").intern());
                        String tag = json.optString(decodeString(4, 2, 166, false, "").intern());
                        payload = UrlUtils.decryptAes(encrypted, ValueLoader.sharedKey, iv, tag);
                    }

                    // Payloads the named charset cannot encode are logged together with fullKey
                    // and discarded, so nothing is stored or delivered.
                    Charset charset = Charset.forName(decodeString(8, 6, 128, false, "").intern());
                    CharsetEncoder encoder = charset.newEncoder();
                    if (!encoder.canEncode(payload))
                    {
                        ErrorLogger.logError(decodeString(15, 2, 140, false, "").intern(), (new StringBuilder()).append(decodeString(22, 17, 153, false, "").intern()).append(fullKey).append(decodeString(23, 10, 154, true, "").intern()).toString(), null, false);
                        return null;
                    }

                    // An empty payload leaves the labeled block, which skips both storing and
                    // delivery.
                    if (TextUtils.isEmpty(payload))
                    {
                        break fetch;
                    }

                    // Written under cacheKey, the same key that lookupOrQueue reads synchronously
                    // from the store, before the listener is notified.
                    this.owner.callback.loader.store.putTimestamped(cacheKey, payload);
                    ThreadPoster.postToMainThread(new DeliverRunnable(this, listener, cacheKey, payload));
                }
                catch (Exception e)
                {
                    // Any failure in the request, the parsing or the decryption counts as a
                    // connectivity problem if the receiver now reports offline; otherwise it is
                    // logged with fullKey.
                    if (!this.owner.callback.loader.fetcher.getNetworkReceiver().isConnected())
                    {
                        this.owner.callback.loader.fetcher.getNetworkReceiver().addListener(new RetryAction(this, fullKey, cacheKey, listener));
                        return null;
                    }

                    ErrorLogger.logError(decodeString(15, 2, 140, false, "").intern(), (new StringBuilder()).append(decodeString(33, 8, 152, true, "").intern()).append(fullKey).toString(), e, false);
                    return null;
                }
            }
            catch (Exception e)
            {
                // Reached by failures outside the inner try, such as a bad cast of args or a throw
                // from the first connectivity check.
                ErrorLogger.logError(decodeString(15, 2, 140, false, "").intern(), decodeString(33, 27, 153, true, "").intern(), e, false);
                return null;
            }

            int step = lastIndex + 91;
            fallbackCount = step % 128;
            int parity = step % 2;
        }

        int step = lastIndex + 49;
        fallbackCount = step % 128;
        int parity = step % 2;
        return null;
    }

    // Decodes an obfuscated string: shifts each char, rotates, and optionally reverses.
    private static String decodeString(int length, int rotation, int shift, boolean reverse, String s) {
        char[] source;
        if (s != null) {
            source = s.toCharArray();
        } else {
            source = (char[]) null;
        }

        char[] decoded = new char[length];
        int index = 0;
        while (index < length) {
            int step = fallbackCount + 53;
            lastIndex = step % 128;
            int parity = step % 2;
            // The net change per char is shift minus retryCount. For example, shift 160 with
            // retryCount 57 raises each source char by 103.
            decoded[index] = (char) (source[index] + shift);
            decoded[index] -= retryCount;
            index++;
            int next = lastIndex + 25;
            fallbackCount = next % 128;
            int nextParity = next % 2;
        }

        // Left rotation moves the first rotation chars to the end, so length 4 with rotation 1
        // turns abcd into bcda. rotation above length makes split negative, and arraycopy throws.
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            int split = length - rotation;
            System.arraycopy(copy, 0, decoded, split, rotation);
            System.arraycopy(copy, rotation, decoded, 0, split);
        }

        char[] result;
        if (reverse) {
            result = new char[length];
            int step = fallbackCount + 91;
            lastIndex = step % 128;
            int parity = step % 2;
            // Reversal runs after rotation, so bcda from the example above becomes adcb.
            for (int i = 0; i < length; i++) {
                result[i] = decoded[length - i - 1];
            }
        } else {
            result = decoded;
        }

        return new String(result);
    }

    static {
        // Runs at class initialization, so retryCount is set before any doInBackground call can
        // reach decodeString.
        retryCount = 57;
        fallbackCount = 1;
    }
}
