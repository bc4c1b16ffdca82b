/*
 * Combines slots of two char arrays, each taken modulo 4 so both need at least four entries, and
 * stores the results in slot (i+3) mod 4; for i=1, a[1] and b[3] give new a[0], while a[0] and
 * b[3] give new b[0].
 */
package com.dralatec.traceback.events;

public final class CharMixer {
    public static void mix(char[] a, char[] b, int i) {

        char newA = (char) (
                (a[i % 4] * 32718 + b[(i+2) % 4]) % 65535
        );
        char newB = (char) (
                (a[(i+3) % 4] * 32718 + b[(i+2) % 4]) / 65535
        );

        b[(i+3) % 4] = newB;
        a[(i+3) % 4] = newA;
    }
}
