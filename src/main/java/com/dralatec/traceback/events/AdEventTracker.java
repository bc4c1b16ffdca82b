/*
 * Turns ad lifecycle callbacks, each carrying a JSONObject, into named events. Every public
 * handler may enrich or trim the JSON and then calls sendEvent, which posts dispatchEvent onto the
 * injected Handler. Per-ad maps keyed by the ad id string hold display times, click counts, last
 * click touch times, impression counts and completion flags, so display, click, visible, complete
 * and close calls on one ad change each other's output. Elapsed times are measured from
 * lastTimestamp. Entries kept in EventCache are reloaded and re-sent at most every ten seconds,
 * checked on each send and when the app goes to the background or returns to the foreground.
 */
package com.dralatec.traceback.events;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising.AdType;
import com.dralatec.traceback.Advertising.AdvertiserIdType;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks ad lifecycle events and dispatches them.
 */
public class AdEventTracker extends EventDispatcher {

    /**
     * Packed character table read by decode together with charKey; the static block calls
     * initStrings, so both are set before any handler can run.
     */
    private static char[] encodedChars;
    private static long charKey;
    /**
     * Character table read only by decodeDelayedName, separate from encodedChars.
     */
    private static char[] delayedEventChars = {};

    static {
        initStrings();
    }

    /**
     * Minimum gap of 10 000 ms between two reloads of stored entries in checkAndRefresh.
     */
    private static final long CHECK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(10);

    /**
     * Handler onto which sendEvent posts every dispatch, so dispatchEvent runs later on that
     * handler's looper, in posting order.
     */
    private Handler handler;
    /**
     * Holds ad entries whose target package is not among its installed apps; checkAndRefresh
     * reloads them so they can be sent again.
     */
    private EventCache adStorage;
    private AdListener adListener;

    /**
     * Base for every elapsedTime value, which is the event timestamp (or now) minus this. It is
     * set at construction, by resetTimer and by each reported display of a type other than banner,
     * native, native HTML and external.
     */
    private long lastTimestamp = System.currentTimeMillis();
    /**
     * Timestamp of the last close, which onAdClosed uses to space out synthesized displays; it is
     * 0 until the first close.
     */
    private long lastCloseTime = 0;
    /**
     * Time of the last reload in checkAndRefresh; it starts at 0, so the first check always
     * reloads.
     */
    private long lastCheckTime;

    /**
     * Maps the ad id to the UrlUtils.elapsedRealtime value of its last display attempt; an id
     * counts as shown while it is here, and onAdClosed removes it.
     */
    private Map<String, Long> firstSeenTimes = new HashMap<>();
    /**
     * Clicks counted per ad since its last reported display, not counting repeated clicks.
     */
    private Map<String, Integer> clickCounts = new HashMap<>();
    /**
     * End time of the touch behind each ad's last click; a later click with the same end time is
     * treated as repeated.
     */
    private Map<String, Long> lastClickTouchTimes = new HashMap<>();
    /**
     * Impression count per ad of the non-inline types, reset to 0 on display and raised by
     * onAdVisible and onAdCompleted.
     */
    private Map<String, Integer> impressionCounts = new HashMap<>();
    /**
     * Set by onAdCompleted and reset on display; while it is true, onAdVisible stops raising the
     * impression count.
     */
    private Map<String, Boolean> completedAds = new HashMap<>();

    /**
     * The lifecycle listener makes backgrounding and returning to the foreground start the same
     * throttled reload that sendEvent starts.
     */
    public AdEventTracker(Context ctx, Handler handler, EventTracker eventTracker, SettingsManager config) {
        super(eventTracker, config);
        this.handler = handler;
        this.adStorage = new EventCache(ctx);

        LifecycleTracker.getInstance().addListener(new ActivityAdCallback() {
            @Override
            public void onAppSentToBackground(Activity activity) {
                checkAndRefresh();
            }

            @Override
            public void onAppReturnedToForeground(Activity activity) {
                checkAndRefresh();
            }
        });
    }

    public final void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Moves the elapsed-time base to now, so later events measure from this call.
     */
    public final void resetTimer() {
        lastTimestamp = System.currentTimeMillis();
    }

    /**
     * Reports a display unless it repeats one already recorded for the ad id; a JSON flagged as
     * duplicate always passes. A reported display resets the ad's click state, and for non-inline
     * types it also resets the impression state and lastTimestamp.
     */
    public final void onAdDisplayed(JSONObject json) {

        String adId = json.optString(EncodedStrings.adId, "");
        final boolean duplicate = json.optBoolean(EncodedStrings.duplicate);
        // The duplicate flag and any supplied elapsedTime are removed, so neither is sent with
        // this event.
        json.remove(EncodedStrings.duplicate);
        json.remove(EncodedStrings.elapsedTime);
        int adType = json.optInt(EncodedStrings.adType);

        // External ads get a fixed suffix on their id, written back into the JSON, so the event
        // and every map key use the suffixed id.
        if (AdType.fromInt(adType) == AdType.EXTERNAL) {
            adId += decode(0, '\uc8a0', 4).intern();
            try {
                json.put(EncodedStrings.adId, adId);
            } catch (JSONException ignored) {
            }
        }

        Long currentTimestamp = UrlUtils.elapsedRealtime();

        // A repeat is an id already in firstSeenTimes without the duplicate flag; each branch that
        // drops it still refreshes the stored time.
        if (!duplicate && firstSeenTimes.containsKey(adId)) {
            //Don't use the same logic for all ad types
            AdType type = AdType.fromInt(adType);
            boolean exclude = (type != AdType.BANNER) && (type != AdType.NATIVE) && (type != AdType.NATIVE_HTML) && (type != AdType.EXTERNAL);

            // Non-inline types report only the first display until onAdClosed removes the id.
            if (exclude) {
                firstSeenTimes.put(adId, currentTimestamp);
                return;
            }

            // Inline ads shown again within 250 ms are not reported again
            boolean qualifies = (currentTimestamp - firstSeenTimes.get(adId)) > 250;

            // Example: first seen at 1000, shown again at 1200 gives 200, which is not above 250,
            // so it is dropped and the stored time becomes 1200; a further show at 1500 gives 300
            // and is reported.
            if (!qualifies) {
                firstSeenTimes.put(adId, currentTimestamp);
                return;
            }
        }

        // Each reported display starts click counting and repeat detection afresh for this id.
        clickCounts.put(adId, 0);
        lastClickTouchTimes.put(adId, 0L);

        AdType type = AdType.fromInt(adType);
        boolean shouldInitialize = (type != AdType.BANNER) && (type != AdType.NATIVE) && (type != AdType.NATIVE_HTML) && (type != AdType.EXTERNAL);

        if (shouldInitialize) {
            // Takes the event's own timestamp when present, so later elapsed times for this ad
            // measure from the display.
            lastTimestamp = json.optLong(EncodedStrings.timestamp, System.currentTimeMillis());
            impressionCounts.put(adId, 0);
            completedAds.put(adId, false);
        }

        // When suppressDisplay is present, the listener call and the event are skipped, but the
        // resets above and the display time below still happen.
        if (!json.has(EncodedStrings.suppressDisplay)) {
            if (adListener != null) {
                adListener.adDisplayed(json.optString(EncodedStrings.adLabel), AdType.fromInt(adType));
            }

            resolveAdvertiser(json);
            sendEvent(decode(4, '\ue9b6', 12).intern(), json);
        }

        // Recorded last, so later repeats are compared against this display.
        firstSeenTimes.put(adId, currentTimestamp);
    }

    public final void onAdFetched(JSONObject json) {
        sendEvent(decode(16, '\0', 19).intern(), json);
    }

    public final void onAdRequested(JSONObject json) {
        putElapsedTime(json);
        resolveAdvertiser(json);
        sendEvent(decode(35, '\u9ee3', 12).intern(), json);
    }

    /**
     * The event is sent 5 ms later through a Handler bound to the calling thread's Looper, so the
     * caller must be on a thread that has one.
     */
    public final void onAdLoadDelayed(JSONObject json) {
        putElapsedTime(json);
        resolveAdvertiser(json);

        // Moves the timestamp forward by the same 5 used as the posting delay below.
        try {
            if (json.has(EncodedStrings.timestamp)) {
                json.put(EncodedStrings.timestamp, json.optLong(EncodedStrings.timestamp) + 5);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(69, '\u7f19', 20).intern(), decode(712, '\0', 23).intern(), e);
        }

        new Handler().postDelayed(new SafeRunnable() {
            @Override
            public final void safeRun() {
                sendEvent(decodeDelayedName(new int[]{}, "", false).intern(), json);
            }
        }, 5);
    }

    public final void onAdError(JSONObject json) {
        sendEvent(decode(47, '\0', 11).intern(), json);
    }

    public final void onAdFailed(JSONObject json) {
        putElapsedTime(json);
        sendEvent(decode(58, '\u04c0', 11).intern(), json);
    }

    /**
     * cacheAdData runs first, so the target package and storage flags are already in the JSON.
     * After that, elapsedTime is added for non-inline types unless it was supplied. A missing or
     * non-integer adType makes getInt throw; this is logged and skips only the elapsedTime step.
     */
    public final void onAdLoadStarted(JSONObject json) {
        cacheAdData(json);

        try {
            AdType type = AdType.fromInt(json.getInt(EncodedStrings.adType));
            boolean validTiming = (type != AdType.BANNER) && (type != AdType.NATIVE) && (type != AdType.NATIVE_HTML) && (type != AdType.EXTERNAL);

            if (!json.has(EncodedStrings.elapsedTime) && validTiming) {
                json.put(EncodedStrings.elapsedTime, json.optLong(EncodedStrings.timestamp, System.currentTimeMillis()) - lastTimestamp);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(69, '\u7f19', 20).intern(), decode(89, '\0', 50).intern());
        }

        sendEvent(decode(139, '\u91d8', 11).intern(), json);
    }

    /**
     * Counts a click unless it is repeated, which means flagged so or sharing the touch end time
     * of the ad's previous click. A counted click sends one event and adds the click count when it
     * is above 1. A repeated click is sent, under the same name onAdLoadStarted uses, only if it
     * has a click URL.
     */
    public final void onAdClicked(JSONObject json) {
        // The sanitized copy is taken before the JSON is enriched below, so a synthesized display
        // gets the original fields.
        JSONObject copy = JsonHelper.sanitize(json);
        String adId = json.optString(EncodedStrings.adId, "");
        boolean repeatedClick = json.optBoolean(EncodedStrings.repeatedClick);

        if (!repeatedClick) {
            Long lastTouch = lastClickTouchTimes.get(adId);
            // Example: two callbacks for one tap both see end time 8000; the first stores 8000,
            // and the second matches it and is marked repeated.
            long currentTouch = TouchTracker.getInstance().getLastTouch().getEndTime();
            if (lastTouch != null && currentTouch == lastTouch) {
                repeatedClick = true;
            }
            // Stored even for a counted click, so the next callback from the same touch is caught.
            lastClickTouchTimes.put(adId, currentTouch);
        }

        if (!repeatedClick) {
            Integer count = clickCounts.get(adId);
            clickCounts.put(adId, (count != null ? count : 0) + 1);
        }

        resolveAdvertiser(json);

        boolean shouldFinalize = (!repeatedClick);

        cacheAdData(json);

        boolean validTiming = false;
        try {
            AdType type = AdType.fromInt(json.getInt(EncodedStrings.adType));
            validTiming = (type != AdType.BANNER) && (type != AdType.NATIVE) && (type != AdType.NATIVE_HTML) && (type != AdType.EXTERNAL);

            if (!json.has(EncodedStrings.elapsedTime) && validTiming) {
                json.put(EncodedStrings.elapsedTime, json.optLong(EncodedStrings.timestamp, System.currentTimeMillis()) - lastTimestamp);
            }

            if (shouldFinalize) {
                // A value is always present here because the counted branch above just put one.
                // Example: a third counted click gives 3, which is added, while a first click
                // gives 1 and adds nothing.
                if (clickCounts.get(adId) > 1) {
                    json.put(decode(150, '\ub511', 8).intern(), clickCounts.get(adId));
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(69, '\u7f19', 20).intern(), decode(158, '\uadb1', 49).intern());
        }

        // A non-inline ad flagged implicitDisplay that was never shown gets onAdDisplayed first,
        // so any display event it sends is posted before the click event.
        if (json.optBoolean(EncodedStrings.implicitDisplay) && validTiming) {
            if (!firstSeenTimes.containsKey(adId)) {
                onAdDisplayed(copy);
            }
        }

        if (!repeatedClick) {
            sendEvent(decode(207, '\ua3ba', 10).intern(), json);
        } else if (json.has(EncodedStrings.clickUrl)) {
            sendEvent(decode(139, '\u91d8', 11).intern(), json);
        }
    }

    public final void onAdSkipped(JSONObject json) {
        // This key is removed from the JSON before the skip event is sent.
        json.remove(decode(217, '\u1216', 9).intern());
        sendEvent(decode(226, '\ued94', 13).intern(), json);
    }

    /**
     * Adds elapsedTime for non-inline types unless it was supplied; an adType that getInt cannot
     * read is logged, and the event is still sent.
     */
    public final void onAdImpression(JSONObject json) {
        try {
            AdType adType = AdType.fromInt(json.getInt(EncodedStrings.adType));
            boolean shouldTrack = (adType != AdType.BANNER) && (adType != AdType.NATIVE) && (adType != AdType.NATIVE_HTML) && (adType != AdType.EXTERNAL);

            if (!json.has(EncodedStrings.elapsedTime) && shouldTrack) {
                json.put(EncodedStrings.elapsedTime, json.optLong(EncodedStrings.timestamp, System.currentTimeMillis()) - lastTimestamp);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(69, '\u7f19', 20).intern(), decode(239, '\ua000', 51).intern());
        }

        sendEvent(decode(290, '\ufb7e', 12).intern(), json);
    }

    /**
     * Same elapsedTime rule as onAdImpression, under a different event name.
     */
    public final void onAdRefreshed(JSONObject json) {

        try {
            AdType adType = AdType.fromInt(json.getInt(EncodedStrings.adType));
            boolean shouldTrack = (adType != AdType.BANNER) && (adType != AdType.NATIVE) && (adType != AdType.NATIVE_HTML) && (adType != AdType.EXTERNAL);

            if (!json.has(EncodedStrings.elapsedTime) && shouldTrack) {
                json.put(EncodedStrings.elapsedTime, json.optLong(EncodedStrings.timestamp, System.currentTimeMillis()) - lastTimestamp);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(69, '\u7f19', 20).intern(), decode(302, '\0', 50).intern());
        }

        sendEvent(decode(352, '\0', 11).intern(), json);
    }

    /**
     * Same elapsedTime rule as onAdImpression, under a different event name.
     */
    public final void onAdPrefetched(JSONObject json) {

        try {
            AdType adType = AdType.fromInt(json.getInt(EncodedStrings.adType));
            boolean shouldTrack = (adType != AdType.BANNER) && (adType != AdType.NATIVE) && (adType != AdType.NATIVE_HTML) && (adType != AdType.EXTERNAL);

            if (!json.has(EncodedStrings.elapsedTime) && shouldTrack) {
                json.put(EncodedStrings.elapsedTime, json.optLong(EncodedStrings.timestamp, System.currentTimeMillis()) - lastTimestamp);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(69, '\u7f19', 20).intern(), decode(363, '\u7b58', 48).intern());
        }

        sendEvent(decode(411, '\u6947', 9).intern(), json);
    }

    /**
     * Finds the advertised package and records whether it is already installed.
     */
    private void cacheAdData(JSONObject json) {

        // Without an explicit targetPackage, the host of clickUrl is saved as one.
        if (json.has(EncodedStrings.clickUrl)) {
            if (!json.has(EncodedStrings.targetPackage)) {
                try {
                    json.put(EncodedStrings.targetPackage, UrlUtils.getHost(json.optString(EncodedStrings.clickUrl)));
                } catch (JSONException e) {
                    LogUtils.LogError(decode(69, '\u7f19', 20).intern(), decode(420, '\u85e8', 35).intern() + e.getLocalizedMessage());
                }
            }
        }

        String packageName = json.optString(EncodedStrings.targetPackage);
        // Falls back to advertiserId only when advertiserIdType equals PACKAGE_NAME's value; a
        // missing type reads as -1.
        if (TextUtils.isEmpty(packageName)) {
            if (json.optInt(EncodedStrings.advertiserIdType, -1) == AdvertiserIdType.PACKAGE_NAME.getValue()) {
                packageName = json.optString(EncodedStrings.advertiserId);
            }
        }

        // An empty package name skips both branches. An installed one only gets a flag, and any
        // other is stored and marked newEntry.
        if (!TextUtils.isEmpty(packageName)) {
            boolean shouldMarkUpdate = adStorage.getInstalledApps().contains(packageName);
            if (shouldMarkUpdate) {
                try {
                    json.put(decode(455, '\uaaaa', 9).intern(), true);
                } catch (JSONException e) {
                    LogUtils.LogError(decode(69, '\u7f19', 20).intern(), decode(464, '\0', 38).intern() + e.getLocalizedMessage());
                }
            } else {
                // Stored under the package name with the event timestamp; checkAndRefresh later
                // reloads these entries and PendingEventDispatcher re-sends them.
                adStorage.storeEntry(packageName, json.optLong(EncodedStrings.timestamp, System.currentTimeMillis()), json);
                try {
                    json.put(EncodedStrings.newEntry, true);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Fills advertiserId and its type only when they are absent, using landingUrl or, if that is
     * empty, fallbackUrl. A host gives PACKAGE_NAME; otherwise the extractGroup result gives
     * AMAZON_ID; otherwise the extractFirstGroup result gives DOMAIN. If all three are empty,
     * nothing is written.
     */
    private static void resolveAdvertiser(JSONObject json) {
        if (!json.has(EncodedStrings.advertiserId)) {
            try {
                String target = json.optString(EncodedStrings.landingUrl);
                if (TextUtils.isEmpty(target)) {
                    target = json.optString(EncodedStrings.fallbackUrl);
                }

                String packageName = UrlUtils.getHost(target);
                if (TextUtils.isEmpty(packageName)) {
                    final String amazonId = UrlUtils.extractGroup(target);
                    if (TextUtils.isEmpty(amazonId)) {
                        String domain = UrlUtils.extractFirstGroup(target);
                        if (!TextUtils.isEmpty(domain)) {
                            json.put(EncodedStrings.advertiserId, domain);
                            json.put(EncodedStrings.advertiserIdType, AdvertiserIdType.DOMAIN.getValue());
                        }
                    } else {
                        json.put(EncodedStrings.advertiserId, amazonId);
                        json.put(EncodedStrings.advertiserIdType, AdvertiserIdType.AMAZON_ID.getValue());
                    }
                } else {
                    json.put(EncodedStrings.advertiserId, packageName);
                    json.put(EncodedStrings.advertiserIdType, AdvertiserIdType.PACKAGE_NAME.getValue());
                }
            } catch (JSONException e) {
                LogUtils.LogError(decode(69, '\u7f19', 20).intern(), decode(502, '\0', 33).intern(), e);
            }
        }
    }

    /**
     * May synthesize a missing display, then sends the close event and forgets the display, so a
     * later show of the same id is reported again.
     */
    public final void onAdClosed(JSONObject json) {
        String adId = json.optString(EncodedStrings.adId, "");
        boolean missingDisplay = json.optBoolean(EncodedStrings.implicitDisplay) && !firstSeenTimes.containsKey(adId);

        if (missingDisplay) {
            // Example: a previous close at 10000 and this timestamp at 11500 give 1500, which is
            // not above 2000, so no display is synthesized; at 12500 one would be.
            boolean closedLongAgo = (json.optLong(EncodedStrings.timestamp, System.currentTimeMillis()) - lastCloseTime) > 2000;

            if (closedLongAgo) {
                onAdDisplayed(JsonHelper.sanitize(json));
            }
        }

        putElapsedTime(json);
        resolveAdvertiser(json);

        if (adListener != null) {
            adListener.adClosed(json.optString(EncodedStrings.adLabel), AdType.fromInt(json.optInt(EncodedStrings.adType)));
        }

        sendEvent(decode(535, '\u2ae7', 9).intern(), json);
        // Removing the id after sending lets the next onAdDisplayed for it pass the repeat check.
        firstSeenTimes.remove(adId);

        // Taken from the event timestamp, not arrival time, so it can be compared with the next
        // close.
        lastCloseTime = json.optLong(EncodedStrings.timestamp, System.currentTimeMillis());
    }

    /**
     * Marks the ad completed and counts one more impression, attaching the count from the second
     * one on. Example: a display resets the count to 0, onAdVisible makes it 1, and completion
     * makes it 2 and attaches 2.
     */
    public final void onAdCompleted(JSONObject json) {
        String adId = json.optString(EncodedStrings.adId, "");
        completedAds.put(adId, true);

        Integer count = impressionCounts.get(adId);
        impressionCounts.put(adId, (count != null ? count : 0) + 1);

        Integer updated = impressionCounts.get(adId);

        if ((updated != null ? updated : 0) > 1) {
            putImpressionCount(json);
        }

        putElapsedTime(json);
        sendEvent(decode(544, '\0', 13).intern(), json);
    }

    /**
     * Reads the impression count without changing it and attaches it only when it is above 1.
     */
    public final void onAdPlayed(JSONObject json) {
        String adId = json.optString(EncodedStrings.adId, "");
        Integer count = impressionCounts.get(adId);
        boolean shouldMark = (count != null ? count : 0) > 1;

        if (shouldMark) {
            putImpressionCount(json);
        }

        putElapsedTime(json);
        sendEvent(decode(557, '\0', 13).intern(), json);
    }

    public final void onAdVisible(JSONObject json) {
        String adId = json.optString(EncodedStrings.adId, "");
        Boolean completed = completedAds.get(adId);

        // After completion, visible events no longer raise the count but still carry it. Example:
        // with a count of 2 after completion, another visible keeps 2 and attaches 2.
        if (completed == null || !completed) {
            Integer count = impressionCounts.get(adId);
            impressionCounts.put(adId, (count != null ? count : 0) + 1);
        }

        Integer count = impressionCounts.get(adId);
        boolean shouldMark = count != null && count > 1;

        if (shouldMark) {
            putImpressionCount(json);
        }

        putElapsedTime(json);
        resolveAdvertiser(json);
        sendEvent(decode(570, '\uf2e6', 15).intern(), json);
    }

    public final void onAdStalled(JSONObject json) {
        putElapsedTime(json);
        sendEvent(decode(585, '\ufbdb', 11).intern(), json);
    }

    public final void onAdExpired(JSONObject json) {
        sendEvent(decode(596, '\u638a', 13).intern(), json);
    }

    public final void onAdLoaded(JSONObject json) {
        cacheAdData(json);
        sendEvent(decode(609, '\u5f35', 11).intern(), json);
    }

    public final void onAdMuted(JSONObject json) {
        sendEvent(decode(620, '\u5137', 10).intern(), json);
    }

    public final void onAdUnmuted(JSONObject json) {
        sendEvent(decode(630, '\0', 11).intern(), json);
    }

    public final void onAdReplayed(JSONObject json) {
        sendEvent(decode(641, '\0', 11).intern(), json);
    }

    public final void onAdExpanded(JSONObject json) {
        sendEvent(decode(652, '\0', 11).intern(), json);
    }

    public final void onAdBuffering(JSONObject json) {
        sendEvent(decode(663, '\ufab7', 10).intern(), json);
    }

    public final void onAdLoadSucceeded(JSONObject json) {
        sendEvent(decode(673, '\uafac', 11).intern(), json);
    }

    public final void onAdCached(JSONObject json) {
        sendEvent(decode(684, '\u04bd', 15).intern(), json);
    }

    public final void onAdLoadCancelled(JSONObject json) {
        sendEvent(decode(699, '\uf300', 13).intern(), json);
    }

    /**
     * Writes the ad's current impression count, or 0 if none is stored, under one fixed key.
     */
    private void putImpressionCount(JSONObject json) {
        String adId = json.optString(EncodedStrings.adId, "");
        final String key = decode(735, '\0', 7).intern();
        Integer count = impressionCounts.get(adId);
        int value = count != null ? count : 0;

        try {
            json.put(key, value);
        } catch (JSONException e) {
            LogUtils.LogError(decode(69, '\u7f19', 20).intern(), decode(742, '\0', 30).intern() + e.getLocalizedMessage());
        }
    }

    /**
     * Adds elapsedTime only when it is absent and the type is not inline. Example: timestamp 15000
     * and lastTimestamp 12000 give 3000; without a timestamp the current time is used.
     */
    private void putElapsedTime(JSONObject json) {
        if (!json.has(EncodedStrings.elapsedTime)) {
            try {
                AdType type = AdType.fromInt(json.getInt(EncodedStrings.adType));
                boolean shouldUpdate = type != AdType.BANNER && type != AdType.NATIVE && type != AdType.NATIVE_HTML && type != AdType.EXTERNAL;

                if (shouldUpdate) {
                    json.put(EncodedStrings.elapsedTime, json.optLong(EncodedStrings.timestamp, System.currentTimeMillis()) - lastTimestamp);
                }
            } catch (JSONException e) {
                LogUtils.LogError(decode(69, '\u7f19', 20).intern(), decode(772, '\0', 13).intern() + EncodedStrings.elapsedTime + decode(785, '\u6710', 10).intern() + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Every event passes through here. It runs the throttled reload, removes an empty adId and the
     * implicitDisplay flag, then posts dispatchEvent. The same JSON object is posted, so changes
     * made to it after this call can appear in the dispatched event.
     */
    public final void sendEvent(final String eventName, final JSONObject json) {
        checkAndRefresh();

        // A missing or empty ad id is removed rather than sent as an empty string.
        if (json.optString(EncodedStrings.adId, "").equals("")) {
            json.remove(EncodedStrings.adId);
        }

        json.optBoolean(EncodedStrings.implicitDisplay, false);
        json.remove(EncodedStrings.implicitDisplay);

        handler.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                dispatchEvent(eventName, json);
            }
        });
    }

    /**
     * Reloads stored entries at most once per CHECK_INTERVAL_MS. lastCheckTime is set before load,
     * so a sendEvent made from the load callback finds the interval fresh and does not start
     * another reload.
     */
    private void checkAndRefresh() {
        if ((System.currentTimeMillis() - lastCheckTime) > CHECK_INTERVAL_MS) {
            lastCheckTime = System.currentTimeMillis();
            adStorage.load(new PendingEventDispatcher(this));
        }
    }

    // Decodes a string stored in the packed character table.
    private static String decode(int offset, char key, int length) {
        // Each output char is table[offset + index] XOR (index times charKey) XOR key, cut to 16
        // bits; offset plus length must stay within the 795-char table.
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
            result[index] = (char) (encodedChars[offset + index] ^ index * charKey ^ key);
        }
        return new String(result);
    }

    // Decodes the event name sent by the delayed load callback.
    private static String decodeDelayedName(int[] spec, String mask, boolean reverse) {
        // spec holds offset, length, shift and rotation in that order. The steps run as copy
        // slice, undo mask, rotate, optionally reverse, subtract shift.
        byte[] maskBytes = mask != null ? mask.getBytes(StandardCharsets.ISO_8859_1) : null;
        int offset = spec[0];
        int length = spec[1];
        int shift = spec[2];
        int rotation = spec[3];
        char[] source = new char[length];
        System.arraycopy(delayedEventChars, offset, source, 0, length);
        char[] chars;
        if (maskBytes == null) {
            chars = source;
        } else {
            chars = new char[length];
            char previous = '\0';
            for (int index = 0; index < length; index++) {
                // With a mask, each char is twice the source char plus the mask bit minus the
                // previous output char; example: source 3, bit 1 and previous 0 give 7.
                if (maskBytes[index] == 1) {
                    chars[index] = (char) ((source[index] << 1) + 1 - previous);
                } else {
                    chars[index] = (char) ((source[index] << 1) - previous);
                }
                previous = chars[index];
            }
        }
        // Rotates left by rotation; example: length 5 and rotation 2 turn abcde into cdeab.
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            int split = length - rotation;
            System.arraycopy(copy, 0, chars, split, rotation);
            System.arraycopy(copy, rotation, chars, 0, split);
        }
        char[] result;
        if (reverse) {
            result = new char[length];
            for (int index = 0; index < length; index++) {
                result[index] = chars[length - index - 1];
            }
        } else {
            result = chars;
        }
        if (shift > 0) {
            for (int index = 0; index < length; index++) {
                result[index] -= shift;
            }
        }
        return new String(result);
    }

    /**
     * Reads 795 chars from the embedded string's ISO-8859-1 bytes, two bytes per char in
     * ByteBuffer's default big-endian order, and sets charKey; decode needs both.
     */
    static void initStrings() {
        char[] chars = new char[795];
        ByteBuffer.wrap("".getBytes(StandardCharsets.ISO_8859_1)).asCharBuffer().get(chars, 0, 795);
        encodedChars = chars;
        charKey = -2873548448917073310L;
    }
}
