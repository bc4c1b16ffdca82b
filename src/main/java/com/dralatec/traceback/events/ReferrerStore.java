/*
 * Keeps a referrer string in shared preferences and reports it to an AttributionSink. saveReferrer
 * writes a string extra from an Intent, but only while a preference it checks first is still null.
 * load reads the stored value on the calling thread, then posts a runnable to the main thread. If
 * a value was stored, the runnable sends it raw, together with its pairs split out by parseMap,
 * and then clears the preference. All key and separator strings come from decode or decrypt, which
 * run on every use.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public final class ReferrerStore implements ReferrerProvider {
    /**
     * opCounter and opCounterAlt are package-visible static state that almost every method here
     * rewrites, including the anonymous runnable.
     */
    static int opCounter = 1;
    /**
     * decode passes these four chars to CharCipher.transform in the order keyThree, keyFour,
     * keyTwo, keyOne.
     */
    private static char keyOne = 53195;
    private static char keyTwo = 32684;
    static int opCounterAlt = 0;
    private static char keyThree = 37983;
    private static char keyFour = 22572;

    @Override
    public final void load(final Context context, final AttributionSink sink) {
        // The value is read before posting, so the runnable works on this snapshot even if the
        // preference changes before it runs.
        final String saved =
            UrlUtils.getPrefs(context).getString(decode(""
              ).intern(), null);

        // The sink is called from inside this runnable, which is handed to
        // ThreadPoster.postToMainThread, not directly from load.
        ThreadPoster.postToMainThread(new SafeRunnable() {
            private static int counterA = 0;
            private static int counterB = 1;
            // decrypt copies its starting chars from this pool with System.arraycopy, so it fixes
            // what decrypt can produce.
            private static char[] emptyKey = {};

            @Override
            public void safeRun() {
                int alt = counterA + 3;
                counterB = alt % 128;
                if (alt % 2 == 0) {
                    try {
                        int drop = 95 / 0;
                    } catch (Throwable skip) {
                        throw skip;
                    }
                }
                // When no referrer was stored, nothing is sent and nothing is cleared.
                if (saved != null) {
                    Map<String, String> out =
                      new HashMap<String, String>();
                    // The raw stored string is kept under its own key, so the sink receives it
                    // next to its parsed pairs.
                    out.put(decrypt(new int[] {
                        }, null, true).intern(), saved);
                    int a3 = opCounterAlt + 45;
                    opCounter = a3 % 128;
                    if (a3 % 2 == 0) {}
                    Map<String, String> parsed =
                      parseMap(saved);
                    int p3 = opCounterAlt + 91;
                    opCounter = p3 % 128;
                    if (p3 % 2 != 0) {}
                    // putAll runs after the raw entry, so a parsed pair with the same key replaces
                    // the raw value.
                    out.putAll(parsed);
                    // The map goes to the sink with null as the third argument.
                    sink.send(decrypt(new int[] {
                        }, "", true).intern(), out, null);
                    // The stored referrer is reported once, then cleared
                    int b5 = opCounter + 3;
                    opCounterAlt = b5 % 128;
                    if (b5 % 2 != 0) {
                        // Writing null through the Editor removes the key, and apply() persists
                        // the change asynchronously.
                        UrlUtils.getPrefs(context).edit()
                          .putString(decode("").intern(), null).apply();
                        try {
                            int drop = 67 / 0;
                        } catch (Throwable skip) {
                            throw skip;
                        }
                    } else {
                        UrlUtils.getPrefs(context).edit()
                          .putString(decode("").intern(), null).apply();
                    }
                    int c7 = opCounter + 101;
                    opCounterAlt = c7 % 128;
                    if (c7 % 2 != 0) {
                        try {
                            Object[] skip = null; int drop = skip.length;
                        } catch (Throwable skip) {
                            throw skip;
                        }
                    }
                }
                int d9 = counterB + 67;
                counterA = d9 % 128;
                if (d9 % 2 != 0) {
                    try {
                        int[] skip = null; int drop = skip.length;
                    } catch (Throwable skip) {
                        throw skip;
                    }
                }
            }

            // Builds text from cfg: cfg[0] is the start in emptyKey, cfg[1] the length, cfg[2] an
            // amount subtracted from every char, and cfg[3] a rotation count. raw, when non-null,
            // supplies one flag byte per position, and wf chooses whether the result is reversed.
            private static String decrypt(int[] cfg, String raw, boolean wf) {
                int a1 = counterB + 83;
                counterA = a1 % 128;
                byte[] b = null;
                if (raw != null) {
                    int a2 = counterA + 103;
                    counterB = a2 % 128;
                    try {
                        // ISO-8859-1 gives one byte per char, so b[idx] lines up with
                        // working[idx].
                        b = raw.getBytes("ISO-8859-1");
                    } catch (UnsupportedEncodingException e) {
                        // ISO-8859-1 is a charset every Java platform must support, so this path
                        // is reached only if getBytes itself rejects it.
                        throw sneakyThrow(e);
                    }
                    if (a2 % 2 == 0) {
                        try {
                            Object[] skip = null; int drop = skip.length;
                        } catch (Throwable skip) {
                            throw skip;
                        }
                    }
                }
                int dk = cfg[0], ln = cfg[1],
                  us = cfg[2], rt = cfg[3];
                char[] working = new char[ln];
                char[] pool = emptyKey;
                System.arraycopy(pool, dk, working, 0, ln);

                // Without raw, working passes through unchanged.
                char[] stepOne = b != null ? new char[ln] : working;
                if (b != null) {
                    char run = 0; int idx = 0;
                    while ((int) (idx) < (int) (ln)) {
                        counterA = (counterB + 87) % 128;
                        // Each char is twice the source char, plus 1 where the flag byte is 1,
                        // minus the previous output char. For example, working {5, 3} with bytes
                        // {1, 0} gives 10 + 1 - 0 = 11, then 6 - 11, which wraps to 65531 as a
                        // char.
                        stepOne[idx] = b[idx] == 1
                          ? (char)((working[idx] << 1) + 1 - run)
                          : (char)((working[idx] << 1) - run);
                        run = stepOne[idx];
                        idx++;
                        counterB = (counterA + 51) % 128;
                    }
                }

                if (rt > 0) {
                    int r1 = counterA + 85;
                    counterB = r1 % 128;
                    if (r1 % 2 == 0) {
                        char[] tmp = new char[ln];
                        System.arraycopy(stepOne, 0, tmp, 0, ln);
                        System.arraycopy(tmp, 1, stepOne, ln * rt, rt);
                        System.arraycopy(tmp, rt, stepOne, 0, ln >>> rt); } else {
                        // This branch rotates left by rt: for ln 5 and rt 2, abcde becomes cdeab.
                        char[] tmp = new char[ln];
                        System.arraycopy(stepOne, 0, tmp, 0, ln);
                        System.arraycopy(tmp, 0, stepOne, ln - rt, rt);
                        System.arraycopy(tmp, rt, stepOne, 0, ln - rt);
                    }
                }

                char[] finale = wf ? new char[ln] : stepOne;
                if (wf) {
                    // When wf is true, the chars are copied into a new array in reverse order.
                    for (int i = 0; i < ln; i++) finale[i] = stepOne[ln - i - 1];
                }
                // Char arithmetic wraps, so a char smaller than us ends up near 65535.
                if (us > 0) for (int j = 0; j < ln; j++) finale[j] -= us;
                return new String(finale);
            }

            // Rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is erased at run time, so the checked exception passes up
                // unchanged; the RuntimeException return type lets callers write throw
                // sneakyThrow(e).
                throw (T) thrown;
            }
        });

        int c11 = opCounter + 51; opCounterAlt = c11 % 128; if (c11 % 2 != 0) {}
    }

    /**
     * Splits input into elements on one decoded pattern, then splits each element into key and
     * value on a second one; String.split treats both as regular expressions. load calls this only
     * with a non-null value. Any part after the second one is dropped, and a later duplicate key
     * overwrites an earlier one.
     */
    static Map<String, String> parseMap(String input) {
        Map<String, String> out = new HashMap<String, String>();
        String[] parts = input.split(decode(""
          ).intern());
        int len = parts.length; int i = 0;
        int f1 = opCounterAlt + 85; opCounter = f1 % 128;
        while (i < len) {
            int f2 = opCounter + 117; opCounterAlt = f2 % 128;
            if (f2 % 2 != 0) {}
            String elem = parts[i];
            try {
                String[] keyValue = elem.split(decode(""
                  ).intern());
                // An element with no second part throws ArrayIndexOutOfBoundsException here, which
                // is logged with the element, and parsing continues with the next one.
                out.put(keyValue[0], keyValue[1]);
            } catch (Exception e) {
                LogUtils.LogError(decode(""
                  ).intern(), decode(""
                  ).intern() + elem, e);
            }
            i++;
        }
        int f3 = opCounterAlt + 99; opCounter = f3 % 128;
        if (f3 % 2 == 0) {
            try { Object[] dummy = null; int d = dummy.length; } catch (Throwable t) { throw t; }
        }
        return out;
    }

    /**
     * Does nothing for a null intent or a missing extra. Once the preference it checks holds a
     * value, later calls return before reading the extra at all.
     */
    public static void saveReferrer(Context context, Intent intent) {
        int a = opCounter + 23; opCounterAlt = a % 128; if (a % 2 != 0) {}
        if (intent != null) {
            try {
                if (UrlUtils.getPrefs(context).getString(decode(""
                  ).intern(), null) != null) return;
                int b = opCounter + 11; opCounterAlt = b % 128;
                String referrer = intent.getStringExtra(decode(""
                  ).intern());
                if (referrer != null) {
                    UrlUtils.getPrefs(context).edit()
                      .putString(decode(""
                      ).intern(), referrer).apply();
                }
            } catch (Throwable t) {
                // Any Throwable is logged twice: first with two messages only, then again with the
                // throwable attached.
                LogUtils.LogError(decode(""
                  ).intern(), decode(""
                  ).intern());
                LogUtils.LogError(decode(""
                  ).intern(), decode(""
                  ).intern(), t);
            }
        }
    }

    // Decodes an obfuscated string constant two chars at a time
    static String decode(String s) {
        int d1 = opCounterAlt + 105;
        opCounter = d1 % 128;
        if (d1 % 2 == 0) {
            try { int drop = 24 / 0; } catch (Throwable t) { throw t; }
        }
        char[] tok = null;
        if (s != null) {
            tok = s.toCharArray();
            int d2 = opCounter + 51;
            opCounterAlt = d2 % 128;
        }
        // The input length must be even, because each pass reads both tok[i] and tok[i + 1].
        char[] res = new char[tok.length];
        char[] buf = new char[2];
        for (int i = 0; i < tok.length; i += 2) {
            int skip = (opCounterAlt + 47) % 128; opCounter = skip % 128;
            if ((opCounterAlt + 47) % 128 % 2 == 0) {}
            buf[0] = tok[i]; buf[1] = tok[i + 1];
            // buf is reused on every pass and read back right after the call, so transform works
            // on it in place.
            CharCipher.transform(buf, keyThree, keyFour, keyTwo, keyOne);
            res[i] = buf[0]; res[i + 1] = buf[1];
        }
        // The first decoded char holds the text length, so only res[1] to res[len] are returned;
        // for example, a first char of 3 returns three chars.
        int len = res[0];
        return new String(res, 1, len);
    }
}
