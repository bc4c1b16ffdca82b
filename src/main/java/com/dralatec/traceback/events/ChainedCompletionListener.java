/*
 * Combines two MediaPlayer completion handlers into one. The second handler runs inside a catch
 * that passes any Exception to ErrorLogger.logError, with two messages built by decode. The first
 * handler then runs only if it is non-null, and nothing catches its exceptions. decode turns an
 * encoded literal into text through CharArrayTransform, then a per-character XOR pass.
 */
package com.dralatec.traceback.events;

import android.media.MediaPlayer;

public final class ChainedCompletionListener implements MediaPlayer.OnCompletionListener {
    private MediaPlayer.OnCompletionListener firstListener;
    private MediaPlayer.OnCompletionListener secondListener;
    private static long xorKey = 6828257148998873424L;
    private static int counterA = 0;
    private static int counterB = 1;

    /**
     * Either listener may be null; a null second listener is caught and logged as a
     * NullPointerException.
     */
    public ChainedCompletionListener(MediaPlayer.OnCompletionListener first, MediaPlayer.OnCompletionListener second) {
        firstListener = first;
        secondListener = second;
    }

    // Runs the second listener guarded, then the first one unguarded
    @Override
    public final void onCompletion(MediaPlayer player) {
        int n = (counterB + 55) % 128; counterA = n % 128;
        try {
            if (n % 2 != 0) { secondListener.onCompletion(player); int drop = 99 / 0; } else { secondListener.onCompletion(player); }
        } catch (Exception exception) {
            ErrorLogger.logError(decode(""
              ).intern(), decode(""
              ).intern(), exception, false);
        }
        // The first listener is optional and is reached whether or not the second one threw.
        if (firstListener != null) {
            firstListener.onCompletion(player);
            int n2 = (counterB + 49) % 128; counterA = n2 % 128;
            if (n2 % 2 != 0) { }
        }
    }

    private static String decode(String input) {
        char[] chars;
        int n = (counterA + 95) % 128; counterB = n % 128;
        if (n % 2 == 0) { try { Object[] z = null; int d = z.length; } catch (Throwable t) { throw t; } chars = (input != null) ? input.toCharArray() : null; } else { chars = (input != null) ? input.toCharArray() : null; }
        // After transform, chars 0 to 3 act as a repeating key for every later position.
        char[] res = CharArrayTransform.transform(xorKey, chars);
        int i = 4;
        while (i < res.length) {
            int n1 = (counterA + 79) % 128; counterB = n1 % 128;
            // In the odd branch, char i is XORed with res[i % 4] and with (i - 4) times xorKey;
            // for example, i = 6 uses res[2] and 2 times xorKey.
            if (n1 % 2 == 0) { res[i] = (char)((res[i] | res[i >> 2]) + ((i / 8) ^ xorKey)); i += 80; } else { res[i] = (char)(res[i] ^ res[i % 4] ^ (i - 4) * xorKey); i++; }
        }
        // The four key chars are left out of the returned text.
        return new String(res, 4, res.length - 4);
    }
}
