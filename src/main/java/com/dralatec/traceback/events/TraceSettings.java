/*
 * Holds tracing configuration (URLs, a timeout, sizes, timestamps, three string lists and an
 * enabled flag) behind setters that return this, so calls can be chained. Every accessor also
 * advances two static counters shared by all instances, and chooses a code path from the parity of
 * their sums; each path reads or writes the same field. The two URL defaults come from decode(),
 * which rebuilds a string one char at a time from a start code, the byte table and the static
 * offsets. The list setters store a fresh ArrayList copy of their argument, while the list getters
 * return the stored list itself.
 */
package com.dralatec.traceback.events;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class TraceSettings {

    // Counters that only feed the branch checks in the methods below
    private static int callCounter = 1;
    /**
     * Starts at 0, and callCounter at 1. Every update stores a non-negative sum modulo 128, so
     * both stay within 0..127 across all instances.
     */
    private static int stateCounter = 0;
    // Tables and offsets used by decode()
    private static byte[] byteKeys = new byte[]{
            63, 50, -59, -43,
            51, -42, 46, 86,
            99, -112, -76, -87,
            14, -65, -52, 0
    };
    /**
     * decode() reads this only when byteKeys is null. byteKeys is set when the class loads and is
     * never reassigned here, so the byte table is the one used.
     */
    private static short[] shortKeys = null;
    /**
     * Added to firstCode in decode() to produce the first char of each string.
     */
    private static int charOffset = 1751598454;
    /**
     * Added to each lengthCode in decode(); it is also added to a length read from the table.
     */
    private static int shiftBase = 6;
    /**
     * Added to keyIndex to form table positions; the URL call sites pass keyIndex values that
     * offset it.
     */
    private static int keyOffset = -1657640740;
    /**
     * 120 seconds converted to milliseconds, which is 120000, then narrowed to int.
     */
    private int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(120);
    private int batchSize = 40;
    private int threshold = 9985;
    /**
     * The first, last and deadline timestamps all start at 0.
     */
    private long firstTimestamp = 0L;
    private long lastTimestamp = 0L;
    private long deadline = 0L;
    /**
     * The three lists start empty and mutable, so their getters never return null before a setter
     * runs.
     */
    private List<String> pendingEvents = new ArrayList<>();
    private List<String> sentEvents = new ArrayList<>();
    private List<String> ignoredEvents = new ArrayList<>();
    /**
     * Both URL defaults pass lengthCode -7. Added to shiftBase 6 that gives -1, which makes decode
     * read the length from byteKeys. keyIndex minus keyOffset's magnitude leaves table position 0
     * for this URL and 7 for the next.
     */
    private String endpointUrl = decode((short) 0, -7, -1751598342, (byte) 0, 1657640740).intern();

    private String secondaryUrl = decode((short) 0, -7, -1751598353, (byte) 0, 1657640747).intern();

    private boolean enabled = false;

	/*
     * Properties
	 */

    public final String getEndpointUrl() {
        // The test is true for an even sum. With stateCounter at 0 the sum is 55, which is odd, so
        // the stored URL is returned directly.
        int step = stateCounter + 55;
        callCounter = step % 128;

        String result;
        if ((step % 2 == 0 ? 0 : 1) != 1) {
            result = this.endpointUrl;

            try {
                int trap = 51 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            result = this.endpointUrl;
        }

        return result;
    }

    /**
     * Returns this so calls chain, as in setEndpointUrl(a).setSecondaryUrl(b). Both sums read
     * callCounter, which this method never changes, so stateCounter ends as (callCounter + 77) %
     * 128 and the first store is overwritten.
     */
    public final TraceSettings setEndpointUrl(String value) {
        int step = callCounter + 37;
        stateCounter = step % 128;
        int parity = step % 2;
        this.endpointUrl = value;
        step = callCounter + 77;
        stateCounter = step % 128;
        if ((step % 2 != 0 ? 1 : 0) == 1) {
            try {
                int trap = 24 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }

        return this;
    }

    /**
     * An even callCounter + 35 takes the plain read, for example callCounter 1 gives 36.
     */
    public final String getSecondaryUrl() {
        int step = callCounter + 35;
        stateCounter = step % 128;

        String result;
        if ((step % 2 != 0 ? 0 : 1) != 1) {
            result = this.secondaryUrl;

            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            result = this.secondaryUrl;
        }

        return result;
    }

    /**
     * Stores without any branch, so any value, null included, is kept.
     */
    public final TraceSettings setSecondaryUrl(String value) {
        int step = stateCounter + 7;
        callCounter = step % 128;
        int parity = step % 2;
        this.secondaryUrl = value;
        step = callCounter + 61;
        stateCounter = step % 128;
        int parityAfter = step % 2;
        return this;
    }

    /**
     * The value is in milliseconds; until a setter runs it is 120000.
     */
    public final int getTimeoutMillis() {
        int step = callCounter + 43;
        stateCounter = step % 128;
        int parity = step % 2;
        int result = this.timeoutMillis;
        step = stateCounter + 53;
        callCounter = step % 128;
        if ((step % 2 == 0 ? 0 : 1) != 1) {
            try {
                ((TraceSettings) null).superHashCode();
                return result;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            return result;
        }
    }

    /**
     * Stores any int, with no range check, so zero or negative timeouts are kept as given.
     */
    public final TraceSettings setTimeoutMillis(int value) {
        int step = stateCounter + 13;
        callCounter = step % 128;
        int parity = step % 2;
        this.timeoutMillis = value;
        step = callCounter + 75;
        stateCounter = step % 128;
        int parityAfter = step % 2;
        return this;
    }

    /**
     * The 86/56 pair encodes parity: an even sum yields 56, which leaves branch false and takes
     * the plain read.
     */
    public final int getBatchSize() {
        int step = callCounter + 13;
        stateCounter = step % 128;
        boolean branch;
        if ((step % 2 != 0 ? 86 : 56) != 86) {
            branch = false;
        } else {
            branch = true;
        }

        int result;
        if (branch) {
            result = this.batchSize;

            try {
                int trap = 49 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            result = this.batchSize;
        }

        step = stateCounter + 95;
        callCounter = step % 128;
        int parity = step % 2;
        return result;
    }

    /**
     * Runs two parity checks, on callCounter + 67 and callCounter + 45. The batch size is assigned
     * on both paths of the first check, before the second.
     */
    public final TraceSettings setBatchSize(int value) {
        int step = callCounter + 67;
        stateCounter = step % 128;
        boolean branch;
        if ((step % 2 != 0 ? 80 : 97) != 80) {
            branch = false;
        } else {
            branch = true;
        }

        if (branch) {
            this.batchSize = value;

            try {
                int trap = 7 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            this.batchSize = value;
        }

        step = callCounter + 45;
        stateCounter = step % 128;
        if ((step % 2 != 0 ? 94 : 74) != 74) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }

        return this;
    }

    /**
     * The second sum uses the stateCounter just set. With callCounter 1, that gives 6 and then 91.
     */
    public final int getThreshold() {
        int step = callCounter + 5;
        stateCounter = step % 128;
        int parity = step % 2;
        int result = this.threshold;
        step = stateCounter + 85;
        callCounter = step % 128;
        if ((step % 2 == 0 ? 1 : 0) != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }

        return result;
    }

    /**
     * Both paths store the threshold. The choice depends only on whether stateCounter + 45 is odd.
     */
    public final TraceSettings setThreshold(int value) {
        int step = stateCounter + 45;
        callCounter = step % 128;
        if ((step % 2 == 0 ? 0 : 1) != 1) {
            this.threshold = value;

            try {
                int trap = 13 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            this.threshold = value;
        }

        return this;
    }

    /**
     * The 9/77 pair encodes parity: an odd sum yields 77 and sets branch, which takes the plain
     * read.
     */
    public final long getFirstTimestamp() {
        int step = stateCounter + 79;
        callCounter = step % 128;
        boolean branch;
        if ((step % 2 == 0 ? 9 : 77) != 9) {
            branch = true;
        } else {
            branch = false;
        }

        long result;
        if (branch) {
            result = this.firstTimestamp;
        } else {
            result = this.firstTimestamp;

            try {
                ((TraceSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }

        return result;
    }

    /**
     * Stores with no branch. callCounter ends as ((callCounter + 97) % 128 + 37) % 128.
     */
    public final TraceSettings setFirstTimestamp(long value) {
        int step = callCounter + 97;
        stateCounter = step % 128;
        int parity = step % 2;
        this.firstTimestamp = value;
        step = stateCounter + 37;
        callCounter = step % 128;
        int parityAfter = step % 2;
        return this;
    }

    /**
     * Both sums use callCounter, which stays unchanged, so the first store to stateCounter is
     * replaced by (callCounter + 99) % 128.
     */
    public final long getLastTimestamp() {
        int step = callCounter + 115;
        stateCounter = step % 128;
        int parity = step % 2;
        long result = this.lastTimestamp;
        step = callCounter + 99;
        stateCounter = step % 128;
        if ((step % 2 != 0 ? 76 : 95) != 95) {
            try {
                int trap = 10 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }

        return result;
    }

    /**
     * The timestamp is written on both paths. The trailing sum updates callCounter from the
     * stateCounter stored at the start.
     */
    public final TraceSettings setLastTimestamp(long value) {
        int step = callCounter + 29;
        stateCounter = step % 128;
        boolean branch;
        if ((step % 2 != 0 ? 80 : 70) != 80) {
            branch = false;
        } else {
            branch = true;
        }

        if (branch) {
            this.lastTimestamp = value;

            try {
                int trap = 6 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            this.lastTimestamp = value;
        }

        step = stateCounter + 61;
        callCounter = step % 128;
        int parity = step % 2;
        return this;
    }

    /**
     * Reads the deadline before the parity check. The second sum uses the callCounter just stored,
     * (stateCounter + 65) % 128.
     */
    public final long getDeadline() {
        int step = stateCounter + 65;
        callCounter = step % 128;
        int parity = step % 2;
        long result = this.deadline;
        step = callCounter + 31;
        stateCounter = step % 128;
        boolean branch;
        if ((step % 2 != 0 ? 11 : 53) != 53) {
            branch = true;
        } else {
            branch = false;
        }

        if (branch) {
            try {
                int trap = 89 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }

        return result;
    }

    /**
     * An even callCounter + 123, which happens when callCounter is odd, takes the plain store.
     */
    public final TraceSettings setDeadline(long value) {
        int step = callCounter + 123;
        stateCounter = step % 128;
        boolean branch;
        if ((step % 2 != 0 ? 0 : 1) != 0) {
            branch = true;
        } else {
            branch = false;
        }

        if (branch) {
            this.deadline = value;
        } else {
            this.deadline = value;

            try {
                int trap = 27 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }

        step = callCounter + 79;
        stateCounter = step % 128;
        int parity = step % 2;
        return this;
    }

    /**
     * Returns the stored list itself, not a copy. Changes a caller makes to it change this object,
     * unlike setPendingEvents, which stores a copy.
     */
    public final List<String> getPendingEvents() {
        int step = callCounter + 51;
        stateCounter = step % 128;
        int parity = step % 2;
        List<String> result = this.pendingEvents;
        step = stateCounter + 13;
        callCounter = step % 128;
        if ((step % 2 == 0 ? 0 : 1) != 1) {
            try {
                ((TraceSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }

        return result;
    }

    /**
     * Copies the argument first, so later changes to the caller's list leave this object
     * unaffected. A null argument makes the ArrayList constructor throw NullPointerException
     * before any counter moves.
     */
    public final TraceSettings setPendingEvents(List<String> value) {
        this.pendingEvents = new ArrayList<>(value);
        int step = callCounter + 47;
        stateCounter = step % 128;
        boolean branch;
        if ((step % 2 != 0 ? 0 : 1) != 0) {
            branch = true;
        } else {
            branch = false;
        }

        if (branch) {
            return this;
        } else {
            try {
                int trap = 83 / 0;
            } catch (Throwable e) {
                throw e;
            }

            return this;
        }
    }

    /**
     * An odd stateCounter + 93 takes the plain read of the shared list.
     */
    public final List<String> getSentEvents() {
        int step = stateCounter + 93;
        callCounter = step % 128;
        boolean branch;
        if ((step % 2 == 0 ? 1 : 0) != 0) {
            branch = true;
        } else {
            branch = false;
        }

        List<String> result;
        if (branch) {
            result = this.sentEvents;

            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            result = this.sentEvents;
        }

        step = callCounter + 99;
        stateCounter = step % 128;
        int parity = step % 2;
        return result;
    }

    /**
     * Copies the list as the other list setters do. The counter update follows the copy, so a null
     * argument leaves the counters unchanged.
     */
    public final TraceSettings setSentEvents(List<String> value) {
        this.sentEvents = new ArrayList<>(value);
        int step = callCounter + 55;
        stateCounter = step % 128;
        if ((step % 2 != 0 ? 1 : 0) != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }

        return this;
    }

    /**
     * Runs two parity checks, on callCounter + 5 and callCounter + 53. The list reference is taken
     * before either check.
     */
    public final List<String> getIgnoredEvents() {
        int step = callCounter + 5;
        stateCounter = step % 128;
        boolean branch;
        if ((step % 2 != 0 ? 0 : 1) != 0) {
            branch = true;
        } else {
            branch = false;
        }

        List<String> result;
        if (branch) {
            result = this.ignoredEvents;
        } else {
            result = this.ignoredEvents;

            try {
                int trap = 10 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }

        step = callCounter + 53;
        stateCounter = step % 128;
        if ((step % 2 == 0 ? 1 : 0) != 1) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }

        return result;
    }

    /**
     * Copies, then updates only callCounter, with no branch.
     */
    public final TraceSettings setIgnoredEvents(List<String> value) {
        this.ignoredEvents = new ArrayList<>(value);
        int step = stateCounter + 35;
        callCounter = step % 128;
        int parity = step % 2;
        return this;
    }

    /**
     * Reads the flag, which is false until setEnabled runs.
     */
    public final boolean isEnabled() {
        int step = callCounter + 25;
        stateCounter = step % 128;
        int parity = step % 2;
        boolean result = this.enabled;
        step = callCounter + 93;
        stateCounter = step % 128;
        if ((step % 2 != 0 ? 58 : 73) != 73) {
            try {
                ((TraceSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }

        return result;
    }

    /**
     * The 73/38 pair encodes parity: an even sum yields 38 and takes the plain store.
     */
    public final TraceSettings setEnabled(boolean value) {
        int step = callCounter + 97;
        stateCounter = step % 128;
        boolean branch;
        if ((step % 2 != 0 ? 73 : 38) != 73) {
            branch = false;
        } else {
            branch = true;
        }

        if (branch) {
            this.enabled = value;

            try {
                int trap = 94 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            this.enabled = value;
        }

        return this;
    }

    // Decodes an obfuscated string constant from the key tables
    private static String decode(short adjust, int lengthCode, int firstCode, byte mask, int keyIndex) {
        // When the resolved length is zero or negative the first append and the loop are skipped,
        // so an empty string is returned.
        StringBuilder builder = new StringBuilder();
        // lengthCode is shifted by shiftBase. A result of exactly -1 signals that the real length
        // is stored in the key table at keyOffset + keyIndex.
        int length = lengthCode + shiftBase;
        boolean lengthFromTable;
        if (length == -1) {
            lengthFromTable = true;
        } else {
            lengthFromTable = false;
        }

        if ((lengthFromTable ? 1 : 0) == 1) {
            if (byteKeys != null) {
                // The table entry plus shiftBase is narrowed to byte. A sum above 127 therefore
                // wraps negative, and decode returns an empty string.
                length = (byte) (byteKeys[keyOffset + keyIndex] + shiftBase);
            } else {
                length = (short) (shortKeys[keyOffset + keyIndex] + shiftBase);
            }
        }

        if (length > 0) {
            // When the length came from the table, the cursor starts at keyIndex + keyOffset +
            // length - 1 and walks down, so the cell holding the length is never read as a char.
            // For example, with base position 0 and length 5 it reads cells 4, 3, 2 and 1.
            // Otherwise it starts one lower and ends at the base cell.
            int cursor = keyIndex + length - 2 + keyOffset + ((lengthFromTable ? 84 : 70) == 84 ? 1 : 0);
            // The first char comes from firstCode + charOffset with no table lookup. Each later
            // char is the previous one adjusted by one table entry.
            char current = (char) (firstCode + charOffset);
            builder.append(current);

            for (int position = 1; position < length; position++) {
                int step = callCounter + 27;
                stateCounter = step % 128;
                int parity = step % 2;
                int nextCursor;
                if (byteKeys != null) {
                    step = callCounter + 39;
                    stateCounter = step % 128;
                    int next;
                    // An even callCounter + 39 selects the path that moves the cursor down by one
                    // and adds (table[cursor] + adjust), narrowed to byte and XORed with mask, to
                    // the previous char.
                    if ((step % 2 != 0 ? 68 : 27) != 27) {
                        byte[] table = byteKeys;
                        nextCursor = cursor + 121;
                        next = current - ((byte) (table[cursor] / adjust) & mask);
                    } else {
                        byte[] table = byteKeys;
                        nextCursor = cursor - 1;
                        next = current + ((byte) (table[cursor] + adjust) ^ mask);
                    }
                    current = (char) next;
                } else {
                    // Follows the same downward, add-and-XOR step as the even byte path. The
                    // compound assignment narrows the result back to char.
                    short[] table = shortKeys;
                    nextCursor = cursor - 1;
                    current += (short) (table[cursor] + adjust) ^ mask;
                }

                cursor = nextCursor;
                builder.append(current);
            }
        }

        return builder.toString();
    }

    /**
     * Returns the identity-based hash from Object, bypassing any override in this class.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
