package com.dralatec.keeva;

/**
 * Base64 encoding (standard alphabet, with padding, without line breaks).
 */
public class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] data) {
        StringBuilder out = new StringBuilder((data.length + 2) / 3 * 4);
        int i = 0;
        for (; i + 2 < data.length; i += 3) {
            int bits = (data[i] & 0xff) << 16 | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff);
            out.append(ALPHABET[bits >>> 18 & 0x3f]);
            out.append(ALPHABET[bits >>> 12 & 0x3f]);
            out.append(ALPHABET[bits >>> 6 & 0x3f]);
            out.append(ALPHABET[bits & 0x3f]);
        }
        int rest = data.length - i;
        if (rest == 1) {
            int bits = (data[i] & 0xff) << 16;
            out.append(ALPHABET[bits >>> 18 & 0x3f]);
            out.append(ALPHABET[bits >>> 12 & 0x3f]);
            out.append("==");
        } else if (rest == 2) {
            int bits = (data[i] & 0xff) << 16 | (data[i + 1] & 0xff) << 8;
            out.append(ALPHABET[bits >>> 18 & 0x3f]);
            out.append(ALPHABET[bits >>> 12 & 0x3f]);
            out.append(ALPHABET[bits >>> 6 & 0x3f]);
            out.append('=');
        }
        return out.toString();
    }
}
