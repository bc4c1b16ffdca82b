/*
 * Connects the Chartboost ad SDK to the agent's connector framework. `initialize` passes three
 * decoded strings to `loadUtilsJs` and registers a `ChartboostAdListener`, and the getters report
 * names, versions and the live SDK version. Every fixed string comes from `decodeString`, which
 * rebuilds characters from a static table filled once when the class loads. All methods share two
 * static counters that each call advances, and their parity selects branches, so a result can
 * depend on which calls came earlier.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.DralatecConnector;

import java.nio.ByteBuffer;

class ChartboostConnector extends DralatecConnector {
    /**
     * `decodeString` multiplies this by each character's position and XORs the product into that
     * character.
     */
    private static final long DECODE_KEY = -358323593211993651L;
    /**
     * Filled once by the static initializer with 1331 chars, and `decodeString` reads slices of it
     * by offset and length.
     */
    private static char[] lookupTable;
    // Rolling counters updated on every call; their parity picks the branch taken.
    private static int rollingSeed = 1;
    /**
     * Both counters stay in 0..127 because every update takes the modulo 128 of a small
     * non-negative sum.
     */
    private static int rollingIndex = 0;

    static {
        // The bytes are read as ISO-8859-1 and viewed through a big-endian `CharBuffer`, so each
        // pair of bytes becomes one table char.
        try {
            char[] table = new char[1331];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 1331);
            lookupTable = table;
        } catch (Throwable t) {
            // Any failure is rethrown unchecked, so the class fails to load rather than keep a
            // null table.
            throw sneakyThrow(t);
        }
    }

    ChartboostConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    @Override
    public void initialize() {
        // The three decoded slices, at offsets 0, 1264 and 1283, must be loaded before the
        // listener is attached.
        loadUtilsJs(decodeString(0, 1264, '\u1d8d').intern(), decodeString(1264, 19, '\u3f0f').intern(), decodeString(1283, 3, '\ud954').intern());
        this.addAdListener(new ChartboostAdListener(this));
        int i = rollingIndex + 49;
        rollingSeed = i % 128;
        int i2 = i % 2;
    }

    @Override
    public String getConnectorName() {
        int i = rollingIndex + 33;
        rollingSeed = i % 128;
        int i2 = i % 2;
        String name = decodeString(1286, 10, '\u9e0a').intern();
        int i3 = rollingIndex + 5;
        rollingSeed = i3 % 128;
        int i4 = i3 % 2;
        return name;
    }

    @Override
    public String getConnectorDisplayName() {
        String name;
        int i = rollingSeed + 61;
        rollingIndex = i % 128;
        // Example: with `rollingSeed` at 1, `i` is 62, which is even, so the slice at offset 1296
        // is decoded and `rollingIndex` becomes 62.
        if (i % 2 == 0) {
            name = decodeString(1296, 10, '\0').intern();
        } else {
            name = decodeString(12321, 77, '\0').intern();
        }
        int i2 = rollingSeed + 95;
        rollingIndex = i2 % 128;
        int i3 = i2 % 2;
        return name;
    }

    @Override
    public String getConnectorVersion() {
        String version;
        int i = rollingIndex + 39;
        rollingSeed = i % 128;
        // The parity of the shared counter decides which table slice is decoded as the version.
        if (i % 2 == 0) {
            version = decodeString(20216, 4, '\0').intern();
        } else {
            version = decodeString(1306, 5, '\0').intern();
        }
        int i2 = rollingSeed + 101;
        rollingIndex = i2 % 128;
        int i3 = i2 % 2;
        return version;
    }

    @Override
    public String getSdkVersion() {
        String sdkVersion;
        int i = rollingSeed + 83;
        rollingIndex = i % 128;
        boolean isOdd = i % 2 != 0;
        try {
            if (isOdd) {
                sdkVersion = Chartboost.getSDKVersion();
                ((ChartboostConnector) null).superHashCode();
            } else {
                sdkVersion = Chartboost.getSDKVersion();
            }
        } catch (Error unused) {
            // An `Error` from the SDK call, such as a class missing at run time, yields a fixed
            // decoded fallback instead of propagating.
            return decodeString(1311, 5, '\ud504').intern();
        }
        int i2 = rollingIndex + 49;
        rollingSeed = i2 % 128;
        if (i2 % 2 == 0) {
            try {
                int i3 = 16 / 0;
                return sdkVersion;
            } catch (Throwable e) {
                throw e;
            }
        }
        return sdkVersion;
    }

    @Override
    public String getMinAgentVersion() {
        int i = rollingIndex + 7;
        rollingSeed = i % 128;
        int i2 = i % 2;
        // A five-char slice at offset 1316 is decoded with its own key.
        String version = decodeString(1316, 5, '\u138a').intern();
        int i3 = rollingIndex + 27;
        rollingSeed = i3 % 128;
        if (i3 % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
                return version;
            } catch (Throwable e) {
                throw e;
            }
        }
        return version;
    }

    @Override
    public String getMinSdkVersion() {
        int i = rollingSeed + 65;
        rollingIndex = i % 128;
        int i2 = i % 2;
        // A five-char slice at offset 1321 is decoded for the minimum SDK version.
        String version = decodeString(1321, 5, '\u399c').intern();
        int i3 = rollingIndex + 83;
        rollingSeed = i3 % 128;
        int i4 = i3 % 2;
        return version;
    }

    @Override
    public String getMaxSdkVersion() {
        int i = rollingSeed + 5;
        rollingIndex = i % 128;
        // Both branches use the same key, and the counter's parity picks the offset.
        return i % 2 == 0 ? decodeString(1326, 5, '\u01a6').intern() : decodeString(10707, 4, '\u01a6').intern();
    }

    // Decodes an obfuscated string from a slice of the lookup table.
    private static String decodeString(int offset, int length, char key) {
        char[] chars;
        int i3 = rollingSeed + 41;
        rollingIndex = i3 % 128;
        int i4 = i3 % 2;
        int i5 = 0;
        // When the counter is odd, decoding starts at position 1, which leaves `chars[0]` as the
        // null char.
        if (i4 != 0) {
            chars = new char[length];
            i5 = 1;
        } else {
            chars = new char[length];
        }
        int i6 = 25;
        while (true) {
            char marker = '4';
            if (i5 < length) {
                // Each step re-derives the branch from the shared counters, so nested or
                // concurrent calls shift later results.
                int i7 = rollingIndex + i6;
                rollingSeed = i7 % 128;
                if (!(i7 % 2 == 0)) {
                    marker = '>';
                }
                if (marker == '>') {
                    // The char is the table char XOR (position times `DECODE_KEY`) XOR key, cut to
                    // 16 bits. At position 0 the middle term is zero, so the result is just the
                    // table char XOR the key.
                    chars[i5] = (char) (((long) lookupTable[offset + i5]) ^ (((long) i5) * DECODE_KEY) ^ ((long) key));
                    i5++;
                } else {
                    chars[i5] = (char) (((long) lookupTable[offset / i5]) % (DECODE_KEY ^ ((long) i5)) | ((long) key));
                    i5 += 74;
                }
            } else {
                // The filled buffer becomes the string, and callers intern it.
                String str = new String(chars);
                int i8 = rollingIndex + 99;
                rollingSeed = i8 % 128;
                if (i8 % 2 == 0) {
                    try {
                        ((ChartboostConnector) null).superHashCode();
                        return str;
                    } catch (Throwable e) {
                        throw e;
                    }
                }
                return str;
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to `T` is unchecked and erased, so the original throwable propagates unchanged
        // while callers can write `throw sneakyThrow(t)` to satisfy the compiler.
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
