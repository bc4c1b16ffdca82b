package com.dralatec.keeva;

/**
 * Base64 encoding (standard alphabet, with padding, without line breaks), handed on to Android's.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
