/*
 * Tracks three kinds of ad objects (activity, window and view ads), each in its own map keyed by a
 * string built from fields of the ad's JSON config. Every public method posts its work to the main
 * thread through ThreadPoster, so the maps and adKey are only changed inside those posted
 * runnables, in the order the calls were made. Register calls look up the key and either create a
 * tracker with the current adKey or update the existing one, then attach the listener. refreshAds
 * stores a new adKey and pushes it to every tracker already registered. Remove calls empty one map
 * and hand each removed tracker off.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.IActivityAdListener;
import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.IWindowViewAdListener;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.ViewFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the registry state for one manager instance; the three maps and adKey are read and written
 * from main-thread runnables only in the methods shown here.
 */
public final class AdManager {
    static int counterA;
    static int counterB = 1;
    private static int xorKey = 98;
    /**
     * Last id stored by refreshAds; every new or updated tracker receives this value, so trackers
     * registered before any refresh get the field's default.
     */
    String adKey;
    /**
     * Maps are keyed by the composite string built in the register methods, so registering a
     * config with the same key fields twice reuses one tracker.
     */
    private Map<String, ActivityAd> activityAds = new HashMap();
    private Map<String, WindowAd> windowAds = new HashMap();
    /**
     * Package-visible, unlike the other two maps.
     */
    Map<String, ViewAd> viewAds = new HashMap();

    // Shifts each char, rotates the result left by the given amount and optionally reverses it.
    static String decodeString(int rotation, boolean reverse, int length, int offset, String encoded) {
        char[] source = null;
        if (encoded != null) {
            counterA = (counterB + 75) % 128;
            source = encoded.toCharArray();
            counterA = (counterB + 121) % 128;
        }
        // encoded must hold at least length chars, and rotation must not exceed length, or the
        // array copies and indexing below throw.
        char[] decoded = new char[length];
        for (int index = 0; index < length; index++) {
            counterB = (counterA + 81) % 128;
            // Each output char is the source char plus offset minus xorKey, computed in char
            // arithmetic so the result wraps within 16 bits.
            decoded[index] = (char) (source[index] + offset);
            decoded[index] -= xorKey;
        }
        // Left rotation by rotation places: with length 5 and rotation 2, [a,b,c,d,e] becomes
        // [c,d,e,a,b], because copy[0..2) goes to the tail and copy[2..5) to the head.
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            System.arraycopy(copy, 0, decoded, length - rotation, rotation);
            System.arraycopy(copy, rotation, decoded, 0, length - rotation);
        }
        // Reversal runs after rotation, so the two steps do not commute; [c,d,e,a,b] from the
        // example above becomes [b,a,e,d,c].
        if (reverse) {
            char[] reversed = new char[length];
            for (int index = 0; index < length; index++) {
                counterA = (counterB + 33) % 128;
                reversed[index] = decoded[length - index - 1];
            }
            decoded = reversed;
        }
        return new String(decoded);
    }

    public final void refreshAds(final SessionId sessionId) {
        ThreadPoster.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                // adKey is stored before the loops, so any registration posted after this runnable
                // also picks up the new id, while the loops update trackers that already exist.
                AdManager.this.adKey = sessionId.getId();
                for (ActivityAd activityAd : AdManager.this.activityAds.values()) {
                    activityAd.applyKey(AdManager.this.adKey);
                }
                for (WindowAd windowAd : AdManager.this.windowAds.values()) {
                    windowAd.applyKey(AdManager.this.adKey);
                }
                for (ViewAd viewAd : AdManager.this.viewAds.values()) {
                    viewAd.applyKey(AdManager.this.adKey);
                }
            }
        });
        int check = counterB + 21;
        counterA = check % 128;
        if ((check % 2 != 0 ? 23 : 80) == 23) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Both the listener and the callback are replaced on every call, whether the tracker is new or
     * reused.
     */
    public final void registerActivityAd(final JSONObject adConfig, final IActivityAdListener listener, final ActivityAdCallback activityAdCallback) {
        ThreadPoster.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                StringBuilder stringBuilder = new StringBuilder();
                // The key joins one config value, a fixed separator, then three more config values
                // with nothing between them; optString yields an empty string for absent fields,
                // so a config missing all four still maps to a single shared entry.
                stringBuilder.append(adConfig.optString(decodeString(7, true, 14, 204, "").intern()));
                stringBuilder.append(decodeString(1, true, 1, 144, "").intern());
                stringBuilder.append(adConfig.optString(decodeString(2, false, 14, 199, "").intern()));
                stringBuilder.append(adConfig.optString(decodeString(1, false, 13, 200, "").intern()));
                stringBuilder.append(adConfig.optString(decodeString(3, true, 15, 197, "").intern()));
                String key = stringBuilder.toString();
                ActivityAd foundAd = AdManager.this.activityAds.get(key);
                // A reused tracker gets the new config and current adKey through update instead of
                // being recreated, so its identity in the map is kept.
                if (foundAd == null) {
                    foundAd = new ActivityAd(AdManager.this.adKey, adConfig);
                    AdManager.this.activityAds.put(key, foundAd);
                } else {
                    foundAd.update(AdManager.this.adKey, adConfig);
                }
                foundAd.setListener(listener);
                foundAd.setCallback(activityAdCallback);
            }
        });
        counterB = (counterA + 39) % 128;
    }

    /**
     * Clears every activity ad and unregisters each from LifecycleTracker.
     */
    public final void removeActivityAds() {
        ThreadPoster.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                // Values are copied before clear, since clearing empties the live view that an
                // iterator over values() would walk; afterwards the map is empty while each
                // tracker is handed off.
                List ads = new ArrayList(AdManager.this.activityAds.values());
                AdManager.this.activityAds.clear();
                Iterator it = ads.iterator();
                while (it.hasNext()) {
                    LifecycleTracker.getInstance().removeListener((ActivityAd) it.next());
                }
            }
        });
        int check = counterB + 69;
        counterA = check % 128;
        if ((check % 2 != 0 ? 15 : 94) != 94) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Same keying and create-or-update flow as registerActivityAd, but for window ads and without
     * a callback.
     */
    public final void registerWindowAd(final JSONObject adConfig, final IWindowViewAdListener listener) {
        ThreadPoster.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(adConfig.optString(decodeString(7, true, 14, 204, "").intern()));
                stringBuilder.append(decodeString(1, true, 1, 144, "").intern());
                stringBuilder.append(adConfig.optString(decodeString(2, false, 14, 199, "").intern()));
                stringBuilder.append(adConfig.optString(decodeString(1, false, 13, 200, "").intern()));
                stringBuilder.append(adConfig.optString(decodeString(3, true, 15, 197, "").intern()));
                String key = stringBuilder.toString();
                WindowAd foundAd = AdManager.this.windowAds.get(key);
                if (foundAd == null) {
                    foundAd = new WindowAd(AdManager.this.adKey, adConfig);
                    AdManager.this.windowAds.put(key, foundAd);
                } else {
                    foundAd.update(AdManager.this.adKey, adConfig);
                }
                // The listener is set after create or update, so it replaces any listener from an
                // earlier registration with the same key.
                foundAd.setListener(listener);
            }
        });
        counterB = (counterA + 107) % 128;
    }

    /**
     * Empties windowAds and reports each removed tracker to ViewTracker.
     */
    public final void removeWindowAds() {
        ThreadPoster.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                List ads = new ArrayList(AdManager.this.windowAds.values());
                AdManager.this.windowAds.clear();
                Iterator it = ads.iterator();
                while (it.hasNext()) {
                    // Trackers are passed to ViewTracker only after the map has been cleared, so a
                    // lookup in windowAds during this notification finds nothing.
                    ViewTracker.getInstance().notifyViewRemoved((WindowAd) it.next());
                }
            }
        });
        counterA = (counterB + 19) % 128;
    }

    /**
     * Like registerViewAd, except the given ViewFilter is passed to both the constructor and
     * update.
     */
    public final void registerViewAdWithFilter(final JSONObject adConfig, final IViewAdListener listener, final ViewFilter viewFilter) {
        ThreadPoster.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(adConfig.optString(decodeString(7, true, 14, 204, "").intern()));
                stringBuilder.append(decodeString(1, true, 1, 144, "").intern());
                stringBuilder.append(adConfig.optString(decodeString(2, false, 14, 199, "").intern()));
                stringBuilder.append(adConfig.optString(decodeString(1, false, 13, 200, "").intern()));
                stringBuilder.append(adConfig.optString(decodeString(3, true, 15, 197, "").intern()));
                String key = stringBuilder.toString();
                ViewAd foundAd = AdManager.this.viewAds.get(key);
                if (foundAd == null) {
                    // The filter is only handed to a new tracker here or to update below; the key
                    // itself does not depend on it, so two registrations with different filters
                    // but the same key fields share one tracker.
                    foundAd = new ViewAd(AdManager.this.adKey, adConfig, viewFilter);
                    AdManager.this.viewAds.put(key, foundAd);
                } else {
                    foundAd.update(AdManager.this.adKey, adConfig, viewFilter);
                }
                foundAd.setListener(listener);
            }
        });
        int check = counterB + 125;
        counterA = check % 128;
        if ((check % 2 != 0 ? 58 : 67) != 67) {
            int quotient = 60 / 0;
        }
    }

    /**
     * Empties viewAds, which is shared by both view registration methods, so ads registered with
     * and without a filter are all removed.
     */
    public final void removeViewAds() {
        ThreadPoster.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                List ads = new ArrayList(AdManager.this.viewAds.values());
                AdManager.this.viewAds.clear();
                Iterator it = ads.iterator();
                // Each removed view ad detaches itself directly, unlike the other two remove
                // methods, which pass trackers to a tracker singleton.
                while (it.hasNext()) {
                    ((ViewAd) it.next()).detach();
                }
            }
        });
        int check = counterB + 99;
        counterA = check % 128;
        if ((check % 2 != 0 ? 1 : 0) != 0) {
            int quotient = 20 / 0;
        }
    }

    /**
     * Same flow as registerViewAdWithFilter with a null filter.
     */
    public final void registerViewAd(final JSONObject adConfig, final IViewAdListener listener) {
        ThreadPoster.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(adConfig.optString(decodeString(7, true, 14, 204, "").intern()));
                stringBuilder.append(decodeString(1, true, 1, 144, "").intern());
                stringBuilder.append(adConfig.optString(decodeString(2, false, 14, 199, "").intern()));
                stringBuilder.append(adConfig.optString(decodeString(1, false, 13, 200, "").intern()));
                stringBuilder.append(adConfig.optString(decodeString(3, true, 15, 197, "").intern()));
                String key = stringBuilder.toString();
                ViewAd foundAd = AdManager.this.viewAds.get(key);
                if (foundAd == null) {
                    // null is also passed to update, so a reused tracker is given no filter on
                    // this path even if it was first registered with one.
                    foundAd = new ViewAd(AdManager.this.adKey, adConfig, null);
                    AdManager.this.viewAds.put(key, foundAd);
                } else {
                    foundAd.update(AdManager.this.adKey, adConfig, null);
                }
                foundAd.setListener(listener);
            }
        });
        counterB = (counterA + 5) % 128;
    }
}
