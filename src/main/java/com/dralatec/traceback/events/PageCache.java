/*
 * Persists envelopes as JSON strings in an AsyncKeevaStore, keyed by a prefix plus each envelope's
 * id, and reads, counts or removes them again. Every store access is posted to the store's handler
 * thread, and every callback result is then handed to the main thread through ThreadPoster. Save
 * and remove build the same prefix-plus-id key, so a removal matches the entry saved for that
 * envelope. Key suffixes and log text are rebuilt at runtime by the static decoding helpers.
 * decodeString reads its characters from the shared encodedChars table.
 */
package com.dralatec.traceback.events;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PageCache {
    /**
     * Shared source table for decodeString; each call copies a slice of it given by the caller's
     * start and length.
     */
    private static char[] encodedChars;
    String keyPrefix;
    private int maxEntries;
    AsyncKeevaStore store;
    String tag;

    static {
        encodedChars = new char[]{};
    }

    /**
     * Fields get defaults first and are then overwritten, so maxEntries ends at 10000 whatever the
     * arguments are.
     */
    public PageCache(String tag, String keyPrefix, AsyncKeevaStore store) {
        this.tag = "";
        this.keyPrefix = "";
        this.maxEntries = 0;
        this.keyPrefix = keyPrefix;
        this.maxEntries = 10000;
        this.tag = tag;
        this.store = store;
    }

    /**
     * Uses the single-argument Envelope constructor, unlike loadPages, which also passes a flag
     * and a string.
     */
    public static Envelope envelopeFromJson(JSONObject object) {
        return new Envelope(object);
    }

    public final void countPages(final CountCallback countCallback) {
        AsyncKeevaStore.getHandler().post(new SafeRunnable() {
            @Override
            public void safeRun()  {
                // The count runs on the handler thread, and the int is captured as final so the
                // main-thread runnable can read it.
                final int count = PageCache.this.store.countForKey(new StringBuilder().append(PageCache.this.keyPrefix).append(decodeCountKey("").intern()).toString());
                ThreadPoster.runOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        countCallback.onCount(count);
                    }
                });
            }
            private static long keySeed = 700353982147122091L;

            private static String decodeCountKey(String encoded) {
                char chars[] = (encoded == null) ? null : encoded.toCharArray();
                char decoded[] = CharArrayTransform.transform(keySeed, chars);
                // The first four chars act as a rolling key for the rest
                for (int i = 4; i < decoded.length; i++) {
                    // The expression is computed as a long and the cast keeps its low 16 bits; for
                    // example, at i = 5 the char is XORed with decoded[1] and with keySeed
                    // truncated.
                    decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ ((i - 4) * keySeed));
                }
                // Dropping the first four chars requires a decoded array of at least four, or the
                // String length goes negative and construction throws.
                return new String(decoded, 4, decoded.length - 4);
            }
        });
    }

    public final void loadPages(final int limit, final PagesCallback pagesCallback) {
        AsyncKeevaStore.getHandler().post(new SafeRunnable() {
            @Override
            public void safeRun() {
                final List<Envelope> entries = new ArrayList();
                // At most limit values are read under the prefixed key, and only the map's values
                // are used.
                for (String value : PageCache.this.store.getEntriesLimited(new StringBuilder().append(PageCache.this.keyPrefix).append(decodeEntryString(127, null, null, "").intern()).toString(), limit).values()) {
                    try {
                        JSONObject entryJson = new JSONObject(value);
                        // Each stored value must be a JSON object holding a nested object and a
                        // string field, which rebuild the envelope with the flag set to true.
                        entries.add(new Envelope(entryJson.getJSONObject(decodeEntryString(127, null, null, "").intern()), true, entryJson.getString(decodeEntryString(127, null, null, "").intern())));
                    } catch (Exception e) {
                        // A value that fails to parse is logged with the raw text and skipped, so
                        // one bad entry does not drop the rest of the page list.
                        LogUtils.LogError(new StringBuilder().append(PageCache.decodeString(new int[]{}, "", true).intern()).append(PageCache.this.tag).append(PageCache.decodeString(new int[]{}, "", true).intern()).toString(), new StringBuilder().append(decodeEntryString(127, null, null, "").intern()).append(value).toString());
                    }
                }
                ThreadPoster.runOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        pagesCallback.onPages(entries);
                    }
                });
            }

            @Override
            public void onThrowableCaught(Throwable throwable) {
                super.onThrowableCaught(throwable);
                ThreadPoster.runOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        pagesCallback.onPages(new ArrayList());
                    }
                });
            }

            private static char[] entryTable = {};
            private static int entryBase = 147;
            private static boolean fromBytes = true;
            private static boolean fromChars = true;

            // Looks each code up in the table (read back to front) and subtracts the base
            private static String decodeEntryString(int offset, int[] codes, String chars, String bytes) {
                // Java bytes are signed, which is why an offset is added before indexing the
                // table.
                byte[] byteCodes = bytes == null ? null : bytes.getBytes(StandardCharsets.ISO_8859_1);
                char[] charCodes = chars == null ? null : chars.toCharArray();
                if (fromBytes) {
                    int length = byteCodes.length;
                    char[] decoded = new char[length];
                    for (int i = 0; i < length; i++) {
                        decoded[i] = (char) (entryTable[byteCodes[length - 1 - i] + offset] - entryBase);
                    }
                    return new String(decoded);
                }
                if (fromChars) {
                    int length = charCodes.length;
                    char[] decoded = new char[length];
                    for (int i = 0; i < length; i++) {
                        decoded[i] = (char) (entryTable[charCodes[length - 1 - i] - offset] - entryBase);
                    }
                    return new String(decoded);
                }
                int length = codes.length;
                char[] decoded = new char[length];
                for (int i = 0; i < length; i++) {
                    decoded[i] = (char) (entryTable[codes[length - 1 - i] - offset] - entryBase);
                }
                return new String(decoded);
            }
        });
    }

    public final void savePage(final Envelope envelope, final Runnable runnable) {
        AsyncKeevaStore.getHandler().post(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Saving is gated on the current count. With exactly 10000 entries, 10000 <= 10000
                // still passes, so one more entry is written.
                if (PageCache.this.store.countForKey(new StringBuilder().append(PageCache.this.keyPrefix).append(decodeKey("").intern()).toString()) <= PageCache.this.maxEntries) {
                    final String key = new StringBuilder().append(PageCache.this.keyPrefix).append(envelope.getId()).toString();
                    // The key is empty only when both the prefix and the id are empty.
                    if (TextUtils.isEmpty(key)) {
                        LogUtils.LogError(new StringBuilder().append(PageCache.decodeString(new int[]{}, "", true).intern()).append(PageCache.this.tag).append(PageCache.decodeString(new int[]{}, "", true).intern()).toString(), decodeKey("").intern());
                        // This return, like the JSON failure below, exits before the completion
                        // runnable is posted.
                        return;
                    }
                    String json;
                    try {
                        json = envelope.toJson().toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    LogUtils.LogDebug(new StringBuilder().append(PageCache.decodeString(new int[]{}, "", true).intern()).append(PageCache.this.tag).append(PageCache.decodeString(new int[]{}, "", true).intern()).toString(), decodeKey("").intern(), json);
                    PageCache.this.store.putValue(key, json);
                }
                // When the entry limit blocks the save, the runnable is still posted, so the
                // caller is told the save finished even though nothing was written.
                if (runnable != null) {
                    ThreadPoster.runOnMainThread(runnable);
                }
            }

            private static final char keyA = '\uaf95';
            private static final char keyB = '\u8ada';
            private static final char keyC = '\u4231';
            private static final char keyD = '\u3dca';

            private static String decodeKey(String cryptedKey) {
                char chars[] = (cryptedKey == null) ? null : cryptedKey.toCharArray();

                // The input length must be even, because the loop reads chars[i + 1] in pairs.
                char decryptedKey[] = new char[chars.length];

                char partialKey[] = new char[2];
                // Decrypts the input two chars at a time
                for (int i = 0; i < chars.length; i += 2) {
                    partialKey[0] = chars[i];
                    partialKey[1] = chars[i + 1];
                    CharCipher.transform(partialKey, keyD, keyC, keyB, keyA);
                    decryptedKey[i] = partialKey[0];
                    decryptedKey[i + 1] = partialKey[1];
                }

                // The first decrypted char holds the length of the result
                int startKeyAt = decryptedKey[0];
                // With a leading length n, the result is chars 1 through n, so n can be at most
                // the input length minus one.
                return new String(decryptedKey, 1, startKeyAt);
            }
        });
    }

    public final void removePage(final Envelope envelope) {
        AsyncKeevaStore.getHandler().post(new SafeRunnable() {
            @Override
            public void safeRun() {
                // No callback is invoked, so callers cannot observe when the removal completes.
                PageCache.this.store.removeValue(new StringBuilder().append(PageCache.this.keyPrefix).append(envelope.getId()).toString());
            }
        });
    }

    /**
     * key must hold at least four ints: start, length, shift and rotation. If bitString is not
     * null, it needs at least length bytes.
     */
    static String decodeString(int[] key, String bitString, boolean reverse) {
        byte[] bits = bitString == null ? null : bitString.getBytes(StandardCharsets.ISO_8859_1);
        int start = key[0];
        int length = key[1];
        int shift = key[2];
        int rotation = key[3];
        char table[] = encodedChars;
        char chars[] = new char[length];
        System.arraycopy(table, start, chars, 0, length);
        if (bits != null) {
            char unfolded[] = new char[length];
            char previous = 0;
            for (int i = 0; i < length; i++) {
                boolean needAddition = bits[i] == 1;
                if (needAddition) {
                    // Each char is unfolded as twice the stored char, plus the bit, minus the
                    // previous result. For example, chars [3, 5] with bits [1, 0] give 2*3+1-0 = 7
                    // and then 2*5-7 = 3.
                    unfolded[i] = (char) ((chars[i] << 1) + 1 - previous);
                } else {
                    unfolded[i] = (char) ((chars[i] << 1) - previous);
                }
                previous = unfolded[i];
            }
            chars = unfolded;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            // Rotates left by rotation; for example, with rotation 1, [a, b, c] becomes [b, c, a].
            System.arraycopy(copy, 0, chars, length - rotation, rotation);
            System.arraycopy(copy, rotation, chars, 0, length - rotation);
        }
        char result[];
        if (!reverse) {
            result = chars;
        } else {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = chars[(length - i) - 1];
            }
        }
        if (shift > 0) {
            for (int i = 0; i < length; i++) {
                // The shift is subtracted after any reversal, so it applies to each char of the
                // final order.
                result[i] = (char) (result[i] - key[2]);
            }
        }
        return new String(result);
    }

    public interface CountCallback {
        void onCount(int count);
    }

    public interface PagesCallback {
        void onPages(List<Envelope> pages);
    }
}
