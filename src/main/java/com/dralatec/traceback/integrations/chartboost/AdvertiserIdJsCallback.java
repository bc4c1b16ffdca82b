/*
 * Parses a script's result string as JSON for a ChartboostAdListener, then either merges it into
 * the listener's extras or reports it as an integration error through the listener's agent. If one
 * key is absent, the entries are copied into extras, the pending impression extra is sent and the
 * method returns. Otherwise, and on any parse or cast failure, an error is sent, and the pending
 * impression extra follows only when extras holds a second key. The static counters are bumped
 * along the way, and decode reads them to pick its start position.
 */
package com.dralatec.traceback.integrations.chartboost;

import com.dralatec.traceback.JsCallback;

import org.json.JSONObject;

final class AdvertiserIdJsCallback implements JsCallback {
    // Opaque control-flow counters
    private static int flowState = 1;
    private static int flowCounter;
    private static short[] encodedShorts;
    private static byte[] encodedBytes = {};
    private static int charBase = 244981092;
    private static int lengthOffset = 14;
    private static int indexBase = 1622000571;
    private ChartboostAdListener listener;

    AdvertiserIdJsCallback(ChartboostAdListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onResult(String result) {
        done: {
            Exception e;
            failed: {
                JSONObject object;
                try {
                    object = new JSONObject(result);
                    // The ternary is true only when the key is absent; that path returns before
                    // the extras check at the end.
                    if ((object.has(decode(-1622000571, -244980991, (short) 0, -15, (byte) 0).intern()) ? 54 : 31) != 54) {
                        // Merge with ad details and notify
                        listener.getAgent().copyJSONEntries(listener.extras, object);
                        listener.sendPendingImpressionExtra();
                        return;
                    }
                } catch (Exception e1) {
                    e = e1;
                    break failed;
                }
                // step, parity and their later twins only update the shared counters; nothing here
                // reads the parities.
                int step = flowState + 25;
                flowCounter = step % 128;
                int parity = step % 2;
                try {
                    // The key's value becomes the error text and is removed so the rest of the
                    // object goes as details; a non-String value throws ClassCastException and
                    // ends up in the failed block.
                    String error = (String) object.remove(decode(-1622000571, -244980991, (short) 0, -15, (byte) 0).intern());
                    listener.getAgent()
                            .sendErrorForIntegration(decode(-1622000566, -244981009, (short) 0, -15, (byte) 0).intern(),
                            error, decode(-1622000539, -244981025, (short) 0, -15, (byte) 0).intern(), null, object);
                } catch (Exception e1) {
                    e = e1;
                    break failed;
                }
                int nextStep = flowCounter + 91;
                flowState = nextStep % 128;
                int nextParity = nextStep % 2;
                break done;
            }
            // Reached from either catch with the exception that broke out, such as a JSONException
            // for unparsable input.
            listener.getAgent()
                    .sendErrorForIntegration(decode(-1622000566, -244981009, (short) 0, -15, (byte) 0).intern(),
                    decode(-1622000529, -244981023, (short) 0, -15, (byte) 0).intern(),
                    decode(-1622000539, -244981025, (short) 0, -15, (byte) 0).intern(), e);
        }
        // Runs after both error paths, so an error result can still send the pending impression
        // extra when extras already has this key.
        if ((listener.extras.has(decode(-1622000489, -244980987, (short) 0, -15, (byte) 0).intern()) ? 1 : 0) == 1) {
            listener.sendPendingImpressionExtra();
        }
    }

    @Override
    public final void onError(String error) {
        // Reports the error string as it is, without details, then applies the same extras check
        // as onResult.
        int step = flowState + 51;
        flowCounter = step % 128;
        int parity = step % 2;
        listener.getAgent()
                .sendErrorForIntegration(decode(-1622000566, -244981009, (short) 0, -15, (byte) 0).intern(), error,
                decode(-1622000539, -244981025, (short) 0, -15, (byte) 0).intern(), null);
        if ((listener.extras.has(decode(-1622000489, -244980987, (short) 0, -15, (byte) 0).intern()) ? 32 : 18) == 32) {
            listener.sendPendingImpressionExtra();
            int nextStep = flowState + 115;
            flowCounter = nextStep % 128;
            if (nextStep % 2 != 0) {}
        }
    }

    /** Decodes an obfuscated string constant. */
    private static String decode(int index, int charOffset, short delta, int lengthDelta, byte mask) {
        StringBuilder builder = new StringBuilder();
        // Every call passes lengthDelta -15, so with lengthOffset 14 the length starts at -1 and
        // lengthFromTable becomes 1; the real length is then read from the table at indexBase +
        // index.
        int length = lengthDelta + lengthOffset;
        int step = 0;
        int position = 1;
        int lengthFromTable = (length == -1 ? 0 : 1) ^ 1;
        if ((lengthFromTable != 0 ? 1 : 0) != 0) {
            if (encodedBytes != null) {
                length = (byte) (encodedBytes[indexBase + index] + lengthOffset);
            } else {
                length = (short) (encodedShorts[indexBase + index] + lengthOffset);
            }
        }
        // The parity of the bumped counter picks one of two start formulas; a length of zero or
        // less yields an empty string.
        if ((length > 0 ? 99 : 87) != 87) {
            int flowStep = flowCounter + 55;
            flowState = flowStep % 128;
            int start;
            if ((flowStep % 2 == 0 ? 0 : 1) != 1) {
                start = (index >> length) % 5 * indexBase;
                if (lengthFromTable != 0) {
                    step = 1;
                }
            } else {
                start = index + length - 2 + indexBase;
                if (lengthFromTable != 0) {
                    step = 1;
                }
            }
            int cursor = start + step;
            // The first char comes from charOffset + charBase; each later one adds a table entry,
            // shifted by delta and XORed with mask, to the previous char while the cursor walks
            // backwards.
            char current = (char) (charOffset + charBase);
            builder.append(current);
            for (; position < length; position++) {
                int loopStep = flowState + 87;
                flowCounter = loopStep % 128;
                int loopParity = loopStep % 2;
                int next;
                if ((encodedBytes != null ? 9 : 91) != 9) {
                    short[] shorts = encodedShorts;
                    next = cursor - 1;
                    current += (short) (shorts[cursor] + delta) ^ mask;
                } else {
                    int byteStep = flowCounter + 109;
                    flowState = byteStep % 128;
                    int byteParity = byteStep % 2;
                    byte[] bytes = encodedBytes;
                    next = cursor - 1;
                    current += (byte) (bytes[cursor] + delta) ^ mask;
                }
                cursor = next;
                builder.append(current);
            }
        }
        return builder.toString();
    }
}
