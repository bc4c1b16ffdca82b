/*
 * Listens for one broadcast action, registering itself with the application context when
 * constructed. On each broadcast it reads a no-connectivity extra, asks ConnectivityManager for
 * the active network, and records the result with setConnected. Registered listeners run only when
 * a connected network is found. Listeners live in a set guarded by the instance lock and are
 * copied before each walk. Every log tag, action name and service name comes from decode. The
 * static counters tick and sequence are shared by all instances and rewritten by almost every
 * method.
 */
package com.dralatec.traceback.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LogUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class NetworkReceiver extends BroadcastReceiver {
    /**
     * Key mixed into every character in decode; set by initCipher.
     */
    private static long cipherKey = 0;
    // Counters whose parity selects the branches taken in the methods below.
    private static int tick = 1;
    /**
     * Source characters read by decode at offset plus index; set by initCipher.
     */
    private static char[] charTable = null;
    /**
     * Tag used for every log and error call in this class.
     */
    private static String logTag;
    /**
     * Paired with tick: each method derives one from the other modulo 128, so both stay within 0
     * to 127.
     */
    private static int sequence = 0;
    static {
        // Must come first, because decode reads charTable and cipherKey.
        initCipher();
        logTag = decode(187, '\ud135', 27).intern();
        sequence = (tick + 53) % 128;
    }

    private boolean connected = false;
    /**
     * Guarded by this object's monitor; being a set, adding the same listener twice keeps one
     * entry.
     */
    private Set<Action> listeners = new HashSet<Action>();
    private Context context;
    /**
     * Registration happens here, so broadcasts can arrive as soon as construction returns, and
     * they keep arriving until unregister is called.
     */
    public NetworkReceiver(Context context) {
        // The receiver is registered on the application context, so unregister must use this same
        // stored context.
        this.context = context.getApplicationContext();
        LogUtils.LogDebug(logTag, decode(0, '\u8f34', 30).intern());
        IntentFilter filter = new IntentFilter();
        filter.addAction(decode(30, '\0', 36).intern());
        this.context.registerReceiver(this, filter);
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * Android rejects unregistering a receiver that is not registered, so call this at most once
     * per instance.
     */
    public final void unregister() {
        tick = (sequence + 73) % 128;
        if (! (tick % 2 == 0)) {
            this.context.unregisterReceiver(this);
        } else {this.context.unregisterReceiver(this);
            try { int i = 33 / 0; } catch (Throwable throwable) { throw throwable;}}
        sequence = (tick + 15) % 128;
    }

    synchronized public final void addListener(Action action) {
        tick = (sequence + 49) % 128;
        this.listeners.add(action); tick = (sequence + 57) % 128;
        if (! (tick % 2 == 0)) {
        } else {try { int i = 82 / 0; } catch (Throwable throwable) { throw throwable;}}
    }

    synchronized public final void removeListener(Action action) {
        tick = (sequence + 107) % 128;
        if (! (tick % 2 == 0)) { this.listeners.remove(action); } else {
            this.listeners.remove(action);
        try { int i = 74 / 0; } catch (Throwable throwable) { throw throwable;}}
    }

    /**
     * Copies under the lock, so callers can walk the copy unlocked while listeners add or remove
     * entries without a ConcurrentModificationException.
     */
    synchronized private Set<Action> snapshotListeners() {
        Set<Action> snapshot = new HashSet<Action>(this.listeners);
        sequence = (tick + 93) % 128; if (! (sequence % 2 != 0)) {} else {
        try { int i = ((Object[]) null).length; } catch (Throwable throwable) { throw throwable;}}
        return snapshot;
    }

    /**
     * Runs perform on each listener in the snapshot, in unspecified HashSet order; a listener
     * added during the walk is not called until the next broadcast.
     */
    private void notifyListeners() {
        tick = (sequence + 91) % 128;
        Iterator<Action> iterator;
        if (! (tick % 2 == 0)) { iterator = snapshotListeners().iterator(); } else {
            iterator = snapshotListeners().iterator(); try { int i = 52 / 0; } catch (Throwable throwable) { throw throwable;}}
        while (iterator.hasNext()) {
            iterator.next().perform();
            sequence = (tick + 77) % 128;
        }
    }

    /**
     * Walks the snapshot without calling perform, so a lost connection triggers no callbacks.
     */
    private void checkListeners() {
        sequence = (tick + 97) % 128;
        Iterator<Action> iterator = snapshotListeners().iterator();
        while (iterator.hasNext()) {
            iterator.next();
            sequence = (tick + 121) % 128;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // A null action throws here, and the catch below logs it.
            if (! intent.getAction().equals(decode(30, '\0', 36).intern())) {
                return;
            }
            tick = (sequence + 17) % 128;
            boolean noConnectivity;
            // The parity of tick decides which debug message is logged, which extra name is read
            // and whether a missing extra counts as no connectivity.
            if (tick % 2 == 0) {
                LogUtils.LogDebug(logTag, decode(39, '\u5bcf', 23).intern());
                noConnectivity = intent.getBooleanExtra(decode(41, '\u62fc', 28).intern(), true);
            } else {
                LogUtils.LogDebug(logTag, decode(66, '\u5bcf', 27).intern());
                noConnectivity = intent.getBooleanExtra(decode(93, '\u62fc', 14).intern(), false);
            }
            if (! noConnectivity) {
                ConnectivityManager cm =
                        (ConnectivityManager) this.context.getSystemService(
                                decode(175, '\0', 12).intern());
                // The active network can be null when no default network exists, so the null check
                // below is needed.
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                boolean connected = false;
                if (networkInfo != null && networkInfo.isConnected()) {
                    LogUtils.LogDebug(logTag, decode(156, '\u6162', 8).intern() + networkInfo.getTypeName() + decode(164, '\ubd3e', 11).intern());
                    connected = true;
                }
                if (! connected) {
                    setConnected(false);
                    checkListeners();
                    return;
                }
                sequence = (tick + 11) % 128;
                setConnected(true);
                notifyListeners();
                return;
            }
            // When there is no connectivity, the state is cleared and no listener is called.
            sequence = (tick + 125) % 128;
            LogUtils.LogDebug(logTag, decode(107, '\0', 31).intern());
            Iterator<Action> iterator = snapshotListeners().iterator();
            sequence = (tick + 29) % 128;
            while (iterator.hasNext()) {
                iterator.next();
                tick = (sequence + 109) % 128;
            }
            setConnected(false);
            tick = (sequence + 29) % 128;
            if (tick % 2 != 0) {
                return;
            }
        } catch (Exception e) {
            // Failures in handling a broadcast are logged rather than thrown back to the system.
            ErrorLogger.logError(logTag, decode(138, '\u7b6a', 18).intern(), e, false);
            return;
        }
        ((NetworkReceiver) null).superHashCode();
    }

    /**
     * Synchronized so a reader on any thread sees the value last written by setConnected.
     */
    synchronized public final boolean isConnected() {
        tick = (sequence + 107) % 128;
        boolean b;
        if (! (tick % 2 == 0)) { b = connected; } else {b = connected;
            ((NetworkReceiver) null).superHashCode(); }
        return b;
    }

    synchronized private void setConnected(boolean connected) {
        tick = (sequence + 53) % 128;
        this.connected = connected;
        sequence = (tick + 111) % 128;
    }

    // Decodes a string from the character table.
    private static String decode(int offset, char key, int length) {
        // Each character combines charTable[offset + i] with its index i, cipherKey and key. The
        // branch depends on the parity of sequence = (tick + 27) % 128, and tick stays the same
        // inside the loop, so every iteration takes the same branch. For example, if sequence was
        // 0 on entry, tick becomes 67 and sequence becomes 94, which is even, so every character
        // goes through the XOR path.
        tick = (sequence + 67) % 128;
        char[] cs = new char[length];

        int i = 0;
        while (i < length) {
            sequence = (tick + 27) % 128;
            if (sequence % 2 != 0) {
                cs[i] = (char) ((charTable[offset + i] | i + cipherKey) + key);
                i += 43;
                continue;
            }
            cs[i] = (char) (charTable[offset + i] ^ i * cipherKey ^ key);
            i++;
        }
        return new String(cs);
    }

    /**
     * Must run before any decode call.
     */
    static void initCipher() {
        charTable = new char[]{};
        cipherKey = -165154393701831255L;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
