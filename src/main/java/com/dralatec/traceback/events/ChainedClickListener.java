/*
 * Combines two click handlers into one: each click goes first to the second handler inside a catch
 * that passes any Exception to ErrorLogger.logError, then to the first handler if it is set.
 * Exceptions thrown by the first handler are not caught here.
 */
package com.dralatec.traceback.events;

import android.view.View;

public final class ChainedClickListener implements View.OnClickListener {
    private View.OnClickListener firstListener;
    private View.OnClickListener secondListener;
    private static long xorKey = -7992146468830500589L;
    private static int counterA = 1;
    private static int counterB = 0;

    /**
     * Either argument may be null; a null second listener throws NullPointerException inside the
     * try, which is an Exception and so is logged rather than thrown.
     */
    public ChainedClickListener(View.OnClickListener first, View.OnClickListener second) {
        firstListener = first;
        secondListener = second;
    }

    // Runs the second listener guarded, then the first one unguarded
    @Override
    public final void onClick(View view) {
        int n = (counterB + 83) % 128; counterA = n % 128;
        try {
            secondListener.onClick(view);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(""
              ).intern(), decode(""
              ).intern(), exception, false);
        }
        // The first listener is optional and runs after the second, even when the second one
        // failed.
        if (firstListener != null) {
            int n1 = (counterA + 99) % 128; counterB = n1 % 128;
            if (n1 % 2 == 0) {}
            firstListener.onClick(view);
        }
    }

    private static String decode(String input) {
        char[] arr;
        int n = (counterA + 57) % 128; counterB = n % 128;
        if (n % 2 != 0) {
            try { Object[] z = null; int d = z.length; } catch (Throwable t) { throw t; }
            arr = (input != null) ? input.toCharArray() : null;
        } else {
            arr = (input != null) ? input.toCharArray() : null;
        }
        // Character 0 is a seed. Each later char i is XORed with i times the seed and with xorKey,
        // keeping the low 16 bits, so the output is one char shorter than the input. For example,
        // with seed 2, the char at i = 3 is XORed with 6 and with xorKey.
        char first = arr[0];
        char[] res = new char[arr.length - 1];
        for (int i = 1; i < arr.length; i++) {
            res[i - 1] = (char)(arr[i] ^ i * first ^ xorKey);
        }
        int n2 = (counterB + 11) % 128; counterA = n2 % 128;
        if (n2 % 2 == 0) {}
        return new String(res);
    }
}
