package com.dralatec.traceback.events;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

final class EventResultListener implements AsyncKeevaStore.StringResultListener {
    private static int charShift = 293;
    private static char[] charTable = {};
    private static boolean fromChars = true;
    private static boolean fromBytes = true;
    private AnalyticsManager manager;
    private String hash;
    private String eventName;
    private Map params;
    private String requestId;

    EventResultListener(AnalyticsManager manager, String hash,
                        String eventName, Map params, String requestId) {
        this.manager = manager;
        this.hash = hash;
        this.eventName = eventName;
        this.params = params;
        this.requestId = requestId;
    }

    @Override
    public final void onResult(String data) {
        if ((TextUtils.isEmpty(data) ? 21 : 90) != 21) {
            if (data.equals(hash)) {
                return;
            }
        }
        manager.store.putValueAsync(
                decodeText(127, null, null, "").intern()
                        + eventName, hash);
        manager.eventTracker.logEvent(decodeText(127, null, null, "").intern(),
                AnalyticsManager.buildEventJson(eventName, params, requestId));
    }

    // Decodes reversed character codes through the lookup table
    private static String decodeText(int offset, int[] codes,
                                     String chars, String bytes) {
        try {
            byte[] byteCodes = bytes != null ? bytes.getBytes("ISO-8859-1") : null;
            char[] charCodes = chars != null ? chars.toCharArray() : null;
            char[] table = charTable;
            int shift = charShift;
            if (fromBytes) {
                int length = byteCodes.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (table[byteCodes[length - 1 - i] + offset] - shift);
                }
                return new String(result);
            }
            if (!fromChars) {
                int length = codes.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (table[codes[length - 1 - i] - offset] - shift);
                }
                return new String(result);
            }
            int length = charCodes.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (table[charCodes[length - 1 - i] - offset] - shift);
            }
            return new String(result);
        } catch (UnsupportedEncodingException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
