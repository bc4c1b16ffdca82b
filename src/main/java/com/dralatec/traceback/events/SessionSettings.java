/*
 * Holds the values for one session (an id, a client key, an account name and several boolean
 * switches) behind accessors that also advance two static counters. Each accessor adds a fixed
 * constant to one counter, stores the sum modulo 128 in the other, and picks between two code
 * paths from the parity of such a sum; every path reads or writes the same field. The client key's
 * starting value comes from decode(), which unpacks an int array and runs it through
 * BlowfishCipher with a copy of the static key schedule. Static initialisation fills cipherKeys
 * before any constructor runs, so decode() always has its schedule when an instance is built.
 */
package com.dralatec.traceback.events;

public final class SessionSettings {

    // Counters that only feed the branch checks in the methods below
    private static int sequenceA = 1;
    /**
     * Starts at 0 while sequenceA starts at 1. Both stay within 0..127 because every update stores
     * a non-negative sum modulo 128. Being static, they are advanced by the calls of every
     * instance.
     */
    private static int sequenceB = 0;
    // Key schedule used by decode()
    private static int[] cipherKeys = new int[]{
            -1561505747, -1117678136, -96326149, 99324425,
            2017808393, 1199113621, -1901115651, -2044285534,
            -883315374, 1148054001, 552562264, -1937502337,
            -1529316421, -1591553769, -394429224, 1198503413,
            -1043877971, -1237881143
    };
    /**
     * Defaults to an empty string rather than null.
     */
    private String sessionId = "";

    /**
     * Computed once per instance during construction. When decode takes its even-step path, four
     * ints unpack into eight chars and the first seven are kept. intern() makes equal keys share
     * one pooled String.
     */
    private String clientKey = decode(new int[]{
            -1738028555, -646481990,
            -1622457884, 1416900205
    }, 7).intern();

    /**
     * Tracking, debug, auto-sync and cache start on and reporting starts off; the account name
     * below stays null until it is set.
     */
    private boolean trackingEnabled = true;
    private boolean debugEnabled = true;
    private String accountName = null;
    private boolean reportingEnabled = false;
    private boolean autoSyncEnabled = true;
    private boolean cacheEnabled = true;

	/*
     * Properties
	 */

    public final String getSessionId() {
        // Only the second sum decides the exit. The first sum re-seeds sequenceA without changing
        // sequenceB, so the second is simply sequenceB + 3. With sequenceB at 0 that is 3, an odd
        // number, and the stored id is returned directly.
        int step = sequenceB + 85;
        sequenceA = step % 128;
        int parity = step % 2;
        String result = this.sessionId;
        step = sequenceB + 3;
        sequenceA = step % 128;
        boolean branch;
        if ((step % 2 == 0 ? 0 : 1) != 0) {
            branch = true;
        } else {
            branch = false;
        }

        if (branch) {
            return result;
        } else {
            try {
                ((SessionSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }

            return result;
        }
    }

    public final void setSessionId(String value) {
        // sequenceA + 107 is odd exactly when sequenceA is even; for example 0 gives 107. Both
        // paths store the value into sessionId.
        int step = sequenceA + 107;
        sequenceB = step % 128;
        boolean branch;
        if ((step % 2 != 0 ? 1 : 0) != 1) {
            branch = false;
        } else {
            branch = true;
        }

        if (branch) {
            this.sessionId = value;

            try {
                int trap = 39 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            this.sessionId = value;
        }

    }

    /**
     * Synchronized on the instance, as is setClientKey, so a read and a write of the key on the
     * same object cannot interleave.
     */
    public final synchronized String getClientKey() {
        int step = sequenceA + 31;
        sequenceB = step % 128;
        String result;
        // The 24/12 pair only encodes parity: an odd sum yields 24 and an even one yields 12.
        if ((step % 2 != 0 ? 24 : 12) != 12) {
            result = this.clientKey;

            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            result = this.clientKey;
        }

        return result;
    }

    /**
     * Stores the key first and then chains the counters. The second sum uses the sequenceB just
     * stored: with sequenceA at 1, sequenceB becomes 78 and then sequenceA becomes (78 + 73) % 128
     * = 23.
     */
    public final synchronized void setClientKey(String value) {
        int step = sequenceA + 77;
        sequenceB = step % 128;
        int parity = step % 2;
        this.clientKey = value;
        step = sequenceB + 73;
        sequenceA = step % 128;
        if ((step % 2 == 0 ? 1 : 0) == 1) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }

    }

    /**
     * Chains the counters. sequenceA becomes (sequenceB + 43) % 128, and sequenceB becomes that
     * plus 21, modulo 128. Starting from sequenceB 0, that gives 43 and then 64. The flag is
     * copied into result before the parity check.
     */
    public final boolean isTrackingEnabled() {
        int step = sequenceB + 43;
        sequenceA = step % 128;
        int parity = step % 2;
        boolean result = this.trackingEnabled;
        step = sequenceA + 21;
        sequenceB = step % 128;
        if ((step % 2 != 0 ? 1 : 0) == 1) {
            try {
                int trap = 58 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }

        return result;
    }

    /**
     * Stores the flag with no branch. The counters end as sequenceA = (sequenceB + 59) % 128 and
     * then sequenceB = (that + 125) % 128.
     */
    public final void setTrackingEnabled(boolean value) {
        int step = sequenceB + 59;
        sequenceA = step % 128;
        int parity = step % 2;
        this.trackingEnabled = value;
        step = sequenceA + 125;
        sequenceB = step % 128;
        int parityAfter = step % 2;
    }

    /**
     * Makes two parity checks, first on sequenceA + 33 and then on the updated sequenceB + 91. The
     * flag has already been copied into result before either check.
     */
    public final boolean isDebugEnabled() {
        int step = sequenceA + 33;
        sequenceB = step % 128;
        int parity = step % 2;
        boolean result;
        if ((parity != 0 ? 1 : 0) != 0) {
            result = this.debugEnabled;

            try {
                ((SessionSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            result = this.debugEnabled;
        }

        step = sequenceB + 91;
        sequenceA = step % 128;
        boolean branch;
        if ((step % 2 == 0 ? 1 : 0) != 0) {
            branch = true;
        } else {
            branch = false;
        }

        if (branch) {
            try {
                ((SessionSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }

        return result;
    }

    /**
     * The flag is written before the second sum is taken, so the parity check that follows cannot
     * alter the stored value.
     */
    public final void setDebugEnabled(boolean value) {
        int step = sequenceB + 95;
        sequenceA = step % 128;
        int parity = step % 2;
        this.debugEnabled = value;
        step = sequenceA + 35;
        sequenceB = step % 128;
        if ((step % 2 != 0 ? 0 : 1) == 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }

    }

    /**
     * Returns null until setAccountName has stored a value, because the field starts null.
     */
    public final String getAccountName() {
        int step = sequenceB + 73;
        sequenceA = step % 128;
        String result;
        if ((step % 2 == 0 ? 1 : 0) != 0) {
            result = this.accountName;

            try {
                int trap = 53 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            result = this.accountName;
        }

        return result;
    }

    /**
     * Accepts null without a check. The counters end as sequenceB = (sequenceA + 27) % 128 and
     * then sequenceA = (that + 31) % 128.
     */
    public final void setAccountName(String value) {
        int step = sequenceA + 27;
        sequenceB = step % 128;
        int parity = step % 2;
        this.accountName = value;
        step = sequenceB + 31;
        sequenceA = step % 128;
        int parityAfter = step % 2;
    }

    /**
     * The 88/47 pair encodes parity: an even sum yields 47 and sets branch, which takes the plain
     * read.
     */
    public final boolean isReportingEnabled() {
        int step = sequenceA + 107;
        sequenceB = step % 128;
        boolean branch;
        if ((step % 2 != 0 ? 88 : 47) != 47) {
            branch = false;
        } else {
            branch = true;
        }

        boolean result;
        if (branch) {
            result = this.reportingEnabled;
        } else {
            result = this.reportingEnabled;

            try {
                int trap = 7 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }

        return result;
    }

    public final void setReportingEnabled(boolean value) {
        int step = sequenceB + 83;
        sequenceA = step % 128;
        int parity = step % 2;
        this.reportingEnabled = value;
        step = sequenceA + 25;
        sequenceB = step % 128;
        int parityAfter = step % 2;
    }

    /**
     * The only accessor here with no branch: it reads the flag and advances both counters.
     */
    public final boolean isAutoSyncEnabled() {
        int step = sequenceA + 97;
        sequenceB = step % 128;
        int parity = step % 2;
        boolean result = this.autoSyncEnabled;
        step = sequenceB + 99;
        sequenceA = step % 128;
        int parityAfter = step % 2;
        return result;
    }

    /**
     * Both paths assign the flag. The 50/80 pair maps an even sum to 50, which sets branch.
     */
    public final void setAutoSyncEnabled(boolean value) {
        int step = sequenceB + 107;
        sequenceA = step % 128;
        boolean branch;
        if ((step % 2 == 0 ? 50 : 80) != 50) {
            branch = false;
        } else {
            branch = true;
        }

        if (branch) {
            this.autoSyncEnabled = value;

            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            this.autoSyncEnabled = value;
        }

    }

    /**
     * An odd sequenceA + 101, which happens when sequenceA is even, sets branch and takes the
     * plain read. Afterwards sequenceB is re-derived from sequenceA + 81.
     */
    public final boolean isCacheEnabled() {
        int step = sequenceA + 101;
        sequenceB = step % 128;
        boolean branch;
        if ((step % 2 != 0 ? 1 : 0) != 1) {
            branch = true;
        } else {
            branch = false;
        }

        boolean result;
        if (branch) {
            result = this.cacheEnabled;
        } else {
            result = this.cacheEnabled;

            try {
                int trap = 69 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }

        step = sequenceA + 81;
        sequenceB = step % 128;
        int parity = step % 2;
        return result;
    }

    /**
     * Both paths store the value. The closing sum reads the sequenceB this method has not changed,
     * so sequenceA ends as (sequenceB + 31) % 128 and the first update is overwritten.
     */
    public final void setCacheEnabled(boolean value) {
        int step = sequenceB + 65;
        sequenceA = step % 128;
        boolean branch;
        if ((step % 2 == 0 ? 1 : 0) != 0) {
            branch = true;
        } else {
            branch = false;
        }

        if (branch) {
            this.cacheEnabled = value;

            try {
                ((SessionSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            this.cacheEnabled = value;
        }

        step = sequenceB + 31;
        sequenceA = step % 128;
        int parity = step % 2;
    }

    // Decrypts an obfuscated string constant, two ints per block of four chars
    private static String decode(int[] encoded, int length) {
        // The parity of sequenceA + 47 chooses the buffer size. An even sum gives two chars per
        // input int; with sequenceA at its initial 1 the sum is 48, so a four-int array yields an
        // eight-char buffer.
        int step = sequenceA + 47;
        sequenceB = step % 128;
        char[] block;
        int size;
        if ((step % 2 != 0 ? 23 : 41) != 23) {
            block = new char[4];
            size = encoded.length << 1;
        } else {
            block = new char[4];
            size = encoded.length % 1;
        }

        char[] output = new char[size];
        // Uses a copy of the schedule, so any writes cryptBlock makes to its key argument never
        // reach the static table used by later decodes.
        int[] keys = cipherKeys.clone();
        int index = 0;

        // Each pass consumes two ints and produces four chars. The encoded array must have an even
        // length, or encoded[nextIndex] reads past its end.
        while (index < encoded.length) {
            step = sequenceA + 109;
            sequenceB = step % 128;
            int parity = step % 2;
            // Each int yields two chars: its high 16 bits by the shift, then its low 16 bits by
            // narrowing to char.
            block[0] = (char) (encoded[index] >> 16);
            block[1] = (char) encoded[index];
            int nextIndex = index + 1;
            block[2] = (char) (encoded[nextIndex] >> 16);
            block[3] = (char) encoded[nextIndex];
            // cryptBlock receives the four-char block and the key copy; the result is read back
            // from the same block array.
            BlowfishCipher.cryptBlock(block, keys, false);
            // The output offset is twice the int index: ints 0 and 1 fill chars 0 to 3, and ints 2
            // and 3 fill chars 4 to 7.
            int offset = index << 1;
            output[offset] = block[0];
            output[offset + 1] = block[1];
            output[offset + 2] = block[2];
            output[offset + 3] = block[3];
            index += 2;
        }

        // Keeps only the first length chars, so the last block may carry extra chars. length must
        // not exceed the buffer size, or the String constructor throws.
        return new String(output, 0, length);
    }

    /**
     * Returns the identity-based hash from Object, bypassing any override in this class.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
