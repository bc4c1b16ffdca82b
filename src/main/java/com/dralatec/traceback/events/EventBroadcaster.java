/*
 * Delivers a local broadcast whose intent carries JSON params plus any number of in-memory
 * objects, and registers the receivers that unpack them. broadcast keeps each object in a static
 * map under a random key, puts only the key in the intent, and records how many receivers were
 * registered for the action at that moment. Each receiver built by registerReceiver reads the keys
 * back in index order and decrements that count, and the last reader removes the object. The three
 * static maps are shared by every caller and are only changed while holding the EventBroadcaster
 * class lock.
 */
package com.dralatec.traceback.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches local broadcasts that carry JSON params and in-memory objects, and registers
 * receivers for them.
 */
public class EventBroadcaster {

    /**
     * Objects waiting to be read by receivers, keyed by the random key placed in the intent.
     */
    private static Map<String, Object> pendingObjects = new HashMap<String, Object>();
    /**
     * Number of receivers currently registered per tag: raised in registerReceiver and lowered in
     * unregisterReceiver.
     */
    private static Map<String, Integer> receiverCounts = new HashMap<String, Integer>();
    /**
     * Remaining reads per stored object, keyed by action, a separator and object key.
     */
    private static Map<String, Integer> pendingCounts = new HashMap<String, Integer>();

    /**
     * params must be non-null because its text form is put in the intent, and the objects reach
     * each listener in the order given here.
     */
    public static void broadcast(Context context, String action, JSONObject params, Object... objects) {
        Intent intent = new Intent(action).putExtra(EncodedStrings.EXTRA_PARAMS, params.toString());

        // if there are additional objects, store them in a map
        // and put the key into the intent
        if (objects != null) {
            // The extra name ends in the object's index, and receivers read indexes from 0 upward
            // until one is missing, so indexes must stay contiguous.
            for(int i = 0; i < objects.length; ++i) {
                intent.putExtra(EncodedStrings.EXTRA_OBJECT_PREFIX + i, storeParam(objects[i], action));
            }
        }

        InstallTracker.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The read count is a snapshot of receivers registered for the action at broadcast time, and
     * with none registered it stores null, which receivers treat as a last read.
     */
    private synchronized static String storeParam(Object object, String action) {
        String key = UUID.randomUUID().toString();
        pendingObjects.put(key, object);
        pendingCounts.put(action + decodeText("").intern() + key, receiverCounts.get(action));
        return key;
    }

    /**
     * A null key yields null, and the stored object is left in the map here.
     */
    private synchronized static Object fetchParam(String key) {
        if (key == null) {
            return null;
        }
        // the object is removed by the receivers once every one of them has read it
        return pendingObjects.get(key);
    }

    /**
     * The receiver is stored on the event before registration because unregisterReceiver looks it
     * up through the event.
     */
    public static void registerReceiver(Context context, String tag, final LocalEvent event) {

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {

                String separator = decode(84, '\u81e7', 1).intern();
                String logTag = decode(0, (char) 0, 32).intern();

                LogUtils.LogDebug(logTag, decode(32, (char) 0, 15).intern()
                        + intent.getAction() + decode(47, (char) 0, 13).intern() + intent.getExtras());
                JSONObject params = new JSONObject();
                List<String> keys = new ArrayList<String>();
                List<Object> objects = new ArrayList<Object>();
                try {
                    // look for params object
                    String paramsString = intent.getStringExtra(EncodedStrings.EXTRA_PARAMS);
                    if (paramsString != null) {
                        params = new JSONObject(paramsString);
                    }
                    int i = 0;
                    // check if there are additional objects
                    while (true) {
                        String key = intent.getStringExtra(EncodedStrings.EXTRA_OBJECT_PREFIX + i);
                        if (key == null) {
                            break;
                        }
                        keys.add(key);
                        Object obj = fetchParam(key);
                        objects.add(obj);

                        LogUtils.LogDebug(logTag, decode(60, (char) 0, 13).intern() + obj
                                + decode(73, (char) 0, 11).intern() + key);
                        i++;
                    }
                    // Takes the same lock as the synchronized static helpers, so the count update
                    // and removal cannot interleave with a broadcast storing new objects.
                    synchronized (EventBroadcaster.class) {
                        for (String key : keys) {
                            Integer pendingCount = pendingCounts.get(intent.getAction() + separator + key);
                            // With three receivers registered, the count goes 3, 2, 1 over the
                            // first two deliveries and the third removes the object and its count,
                            // while a missing count removes it at once.
                            if (pendingCount == null || pendingCount == 1) {
                                // if the pending count is 1, it means it was the last time that it
                                // needs to look for an object.
                                pendingObjects.remove(key);
                                pendingCounts.remove(tag + separator + key);
                            } else {
                                pendingCounts.put(tag + separator + key, pendingCount - 1);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // On malformed params the key loop never runs, so the listener below is still
                    // called with an empty JSONObject and no objects.
                    LogUtils.LogError(logTag, decode(85, '\u02cb', 39).intern() + tag);
                    LogUtils.LogError(logTag, decode(124, (char) 0, 8).intern() + e.getLocalizedMessage());
                }
                // errors thrown by the listener are reported instead of propagated
                try {
                    // Objects are passed in the order of their extra indexes, with null for a key
                    // whose object was already removed.
                    event.onEvent(params, objects.toArray());
                } catch (Throwable t) {
                    try {
                        String shortName = tag;
                        // When the tag holds the separator, only the text after its first
                        // occurrence is used in the report.
                        if (shortName.contains(separator)) {
                            shortName = shortName.substring(shortName.indexOf(separator) + 1);
                        }
                        ErrorLogger.reportError(logTag, decode(132, (char) 0, 21).intern() + tag,
                                decode(153, '\u408b', 6).intern() + shortName + decode(159, (char) 47948, 1).intern(), t);
                        LogUtils.LogError(logTag, decode(132, (char) 0, 21).intern() + shortName);
                        LogUtils.LogError(logTag, decode(160, (char) 0, 8).intern(), t);
                    } catch (Exception ignored) {
                        // failures while reporting are ignored
                    }
                }
            }

            private static char[] encodedChars = {};
            private static long decodeKey = 311067448817090613L;

            // Builds count chars from encodedChars starting at start, each XORed with the index
            // times decodeKey and with mask, then narrowed to a char.
            private static String decode(int start, char mask, int count) {
                char[] chars = new char[count];
                for (int i = 0; i < count; i++) {
                    chars[i] = (char) (encodedChars[start + i] ^ i * decodeKey ^ mask);
                }
                return new String(chars);
            }
        };
        event.setBroadcastReceiver(receiver);
        InstallTracker.getInstance(context).registerReceiver(receiver,
                new IntentFilter(tag));
        
        synchronized(EventBroadcaster.class) {
            Integer prevCount = receiverCounts.get(tag);
            if (prevCount == null) {
                prevCount = 0;
            }
            receiverCounts.put(tag, prevCount + 1);
        }
    }

    public static void unregisterReceiver(Context context, LocalEvent event) {
        List<IntentFilter> filters = InstallTracker.getInstance(context).unregisterReceiver(event.getBroadcastReceiver());
        if (filters != null) {
            synchronized (EventBroadcaster.class) {
                for (IntentFilter filter : filters) {
                    // registerReceiver counted the receiver under the tag its filter holds
                    receiverCounts.put(filter.getAction(0), receiverCounts.get(filter.getAction(0)) - 1);
                }
            }
        }
    }

    /**
     * Decodes two chars per step, so the input length must be even, and the first decoded char
     * gives the length of the text returned after it; for example, if that char is 5, the result
     * is decoded chars 1 to 5.
     */
    private static String decodeText(String in) {
        char[] charArray = in == null ? null : in.toCharArray();
        char[] out = new char[charArray.length];
        char[] toFix = new char[2];
        for (int i = 0; i < charArray.length; i += 2) {
            toFix[0] = charArray[i];
            toFix[1] = charArray[i + 1];
            CharCipher.transform(toFix, cipherKeyC, cipherKeyB, cipherKeyD, cipherKeyA);
            out[i] = toFix[0];
            out[i + 1] = toFix[1];
        }
        // the first decoded char holds the length of the text that follows it
        int outLength = out[0];
        return new String(out, 1, outLength);
    }

    private static char cipherKeyC;
    private static char cipherKeyD;
    private static char cipherKeyB;
    private static char cipherKeyA;
    static { initKeys(); }
    /**
     * Runs from the static initializer, so the keys are set before any decodeText call.
     */
    static void initKeys() {
        cipherKeyA = '\u8231';
        cipherKeyB = '\u02A5';
        cipherKeyD = '\u2380';
        cipherKeyC = '\u30dd';
    }
}
