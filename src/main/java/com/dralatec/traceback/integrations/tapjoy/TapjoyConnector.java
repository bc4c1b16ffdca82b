/*
 * Connects the Tapjoy ad SDK to the agent. On initialize it loads WebView script values and
 * registers a TapjoyAdListener bound to this connector. The name and version getters report their
 * values to the base class. Every string except the SDK version is decoded by decodeString from a
 * static char table that the class initializer fills before any method can run. The static fields
 * counter and index are shared by all methods and advanced on each call.
 */
package com.dralatec.traceback.integrations.tapjoy;

import android.content.Context;

import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.DralatecConnector;
import com.tapjoy.Tapjoy;

import java.nio.ByteBuffer;

public class TapjoyConnector extends DralatecConnector {

    /**
     * Constructor
     *
     * @param context is the caller's context.
     * @param agent   is the parent as an agent.
     */
    public TapjoyConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    /**
     * Initializes the connector.
     */
    @Override
    public void initialize() {

        // The three arguments are back-to-back table slices: offsets 0–2691, 2692–2706 and
        // 2707–2709. The script is loaded before the listener is added.
        loadWebViewJs(decodeString(2692, '\u1f1d', 0).intern(), decodeString(15, '\0', 2692).intern(), decodeString(3, '\0', 2707).intern());
        // The listener gets this connector as its owner.
        addAdListener(new TapjoyAdListener(this));

        int next = counter + 11;
        // Taking the value modulo 128 keeps index between 0 and 127.
        index = next % 128;
        if (next % 2 == 0) {
            ((TapjoyConnector) null).superHashCode();
        }
    }

    @Override
    public String getConnectorName() {
        int next = index + 29;
        counter = next % 128;
        int length;
        int offset;
        // The branch picks which table slice is decoded. The else branch reads 6 chars at 2710,
        // right after the third initialize argument.
        if (next % 2 != 0) {
            length = 49;
            offset = 13738;
        } else {
            length = 6;
            offset = 2710;
        }
        String name = decodeString(length, '\u2b99', offset).intern();
        int after = counter + 45;
        index = after % 128;
        if (after % 2 == 0) {
            int unused = 37 / 0;
        }
        return name;
    }

    @Override
    public String getConnectorDisplayName() {
        int next = counter + 23;
        index = next % 128;
        int length;
        int offset;
        if (next % 2 == 0) {
            length = 106;
            offset = 18951;
        } else {
            length = 6;
            offset = 2710;
        }
        // The else branch decodes the same 6-char slice at 2710 that getConnectorName uses.
        String name = decodeString(length, '\u2b99', offset).intern();
        int after = index + 9;
        counter = after % 128;
        if (after % 2 != 0) {
            ((TapjoyConnector) null).superHashCode();
        }
        return name;
    }

    @Override
    public String getConnectorVersion() {
        int next = counter + 109;
        index = next % 128;
        // Reads 5 chars starting at offset 2716.
        String version = decodeString(5, '\u5ad7', 2716).intern();
        int after = index + 63;
        counter = after % 128;
        return version;
    }

    @Override
    public String getSdkVersion() {
        int next = counter + 109;
        index = next % 128;
        // The one value read from the Tapjoy SDK at runtime, not from the table.
        String version = Tapjoy.getVersion();
        int after = counter + 45;
        index = after % 128;
        return version;
    }

    @Override
    public String getMinAgentVersion() {
        int next = counter + 113;
        index = next % 128;
        // Reads 5 chars at 2721, right after the connector version slice.
        String version = decodeString(5, '\ue087', 2721).intern();
        int after = index + 1;
        counter = after % 128;
        if (after % 2 != 0) {
            ((TapjoyConnector) null).superHashCode();
        }
        return version;
    }

    @Override
    public String getMinSdkVersion() {
        int next = counter + 85;
        index = next % 128;
        // Reads 6 chars at 2726.
        String version = decodeString(6, '\u409a', 2726).intern();
        int after = index + 101;
        counter = after % 128;
        return version;
    }

    @Override
    public String getMaxSdkVersion() {
        int next = counter + 53;
        index = next % 128;
        // Reads 6 chars at 2732, ending at 2737, the last index of the 2738-char table.
        String version = decodeString(6, '\0', 2732).intern();
        int after = index + 89;
        counter = after % 128;
        if (after % 2 != 0) {
            int unused = 79 / 0;
        }
        return version;
    }
    private static int counter;
    private static char[] charTable;
    private static long xorKey;
    /**
     * The only shared counter with a non-zero start value.
     */
    private static int index = 1;

    // Decodes a string from the char table by XOR with the position-scaled key and the given char.
    private static String decodeString(int length, char key, int offset) {
        int next = index + 97;
        counter = next % 128;
        char[] array = new char[length];
        next = index + 73;
        counter = next % 128;
        int i = 0;
        while (i < length) {
            // i * xorKey is a long, and the cast to char keeps only its low 16 bits. For i = 0 the
            // position term is zero, so the first char is charTable[offset] ^ key.
            array[i] = (char) (charTable[offset + i] ^ i * xorKey ^ key);
            ++i;
            int step = counter + 109;
            index = step % 128;
        }
        final String s = new String(array);
        int after = index + 97;
        counter = after % 128;
        if (after % 2 != 0) {
            int unused = 23 / 0;
        }
        return s;
    }

    static {
        try {
            // The size 2738 matches the end of the last slice read by getMaxSdkVersion.
            final char[] table = new char[2738];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 2738);
            TapjoyConnector.charTable = table;
            TapjoyConnector.xorKey = 9092833240739876715L;
        }
        catch (Throwable t) {
            // Any failure here, such as an unsupported charset, is rethrown unchecked and makes
            // class initialization fail.
            throw sneakyThrow(t);
        }
    }
    /**
     * The unchecked generic cast lets a checked exception leave without a throws clause. No
     * RuntimeException is ever returned.
     */
    private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws E {
        throw (E)t;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
