package com.dralatec.traceback.events;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Envelope {

    private JSONObject payload;
    private boolean flagged;
    private String id;

    Envelope(JSONObject payload) {
        this(payload, false, UUID.randomUUID().toString());
    }

    Envelope(JSONObject payload, boolean flagged, String id) {
        this.payload = payload;
        this.flagged = flagged;
        this.id = id;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(decodeString(new int[]{0, 8, 136, 2}, null, true).intern(), payload);
        jsonObject.put(decodeString(new int[]{8, 4, 0, 0}, "\u0000\u0001\u0000\u0000", true).intern(), id);
        return jsonObject;
    }

    public final JSONObject getPayload() {
        return payload;
    }

    public final String getId() {
        return this.id;
    }

    private static char[] encodedChars = {'\u00f7', '\u00f8', '\u00e9', '\u00fc', '\u00e9', '\u00cc', '\u00fc', '\u00fb', '2',
            'f', 'o', 'u'};

    // Rebuilds a string from a slice of encodedChars: optional bit mask, rotation, reversal and offset.
    private static String decodeString(int[] params, String str, boolean bool) {
        byte[] maskBytes = (str != null ? str.getBytes(StandardCharsets.ISO_8859_1) : null);
        int argOne = params[0];
        int resultLen = params[1];
        int argThree = params[2];
        int argFour = params[3];
        char[] resultArrIntern = new char[resultLen];
        System.arraycopy(encodedChars, argOne, resultArrIntern, 0, resultLen);
        if (!(maskBytes == null)) {
            char[] arr2 = new char[resultLen];
            char result = 0;
            for (int i = 0; i < resultLen; i++) {
                arr2[i] = (maskBytes[i] == 1 ? (char) ((resultArrIntern[i] << 1) + 1 - result) : (char) ((resultArrIntern[i] << 1) - result));
                result = arr2[i];
            }
            resultArrIntern = arr2;
        }
        if (argFour > 0) {
            char[] midArr1 = new char[resultLen];
            System.arraycopy(resultArrIntern, 0, midArr1, 0, resultLen);
            System.arraycopy(midArr1, 0, resultArrIntern, resultLen - argFour, argFour);
            System.arraycopy(midArr1, argFour, resultArrIntern, 0, resultLen - argFour);
        }
        if (bool) {
            char[] resultArr = new char[resultLen];
            int i = 0;
            for (int j = resultLen - 1; j >= 0; j--) {
                resultArr[i++] = resultArrIntern[j];
            }
            resultArrIntern = resultArr;
        }
        if (argThree > 0) {
            for (int i = 0; i < resultLen; i++) {
                resultArrIntern[i] -= params[2];
            }
        }
        return new String(resultArrIntern);
    }

}
