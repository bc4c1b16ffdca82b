/*
 * Turns ad lifecycle events from the Tapjoy SDK into the connector's own analytics events.
 * register attaches seven listeners to event keys, each built from a base event constant, a
 * separator and a suffix. setupListeners and destroy attach and detach activity watchers, each
 * described by a JSON parameter object. When an ad activity is shown, AdDisplayedListener reads
 * that activity's TJPlacementData through reflection, parses its HTTP response and stores
 * placement, URL, response and ad type in fields of this shared instance. The close, custom and
 * click listeners read that state later through buildEventData, so their output depends on a
 * display event having run first for the same ad.
 */
package com.dralatec.traceback.integrations.tapjoy;

import android.app.Activity;
import android.text.TextUtils;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConnector;
import com.tapjoy.TJAdUnitActivity;
import com.tapjoy.TJContentActivity;
import com.tapjoy.TJPlacementData;
import com.tapjoy.mraid.view.ActionHandler;
import com.tapjoy.mraid.view.Browser;
import com.tapjoy.mraid.view.MraidView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class TapjoyAdListener extends ConnectorAdListener {
    /**
     * String decoding
     */

    private static char[] decodeTable;
    /**
     * Mixed into every character by decodeString, multiplied by the character's index.
     */
    private static long decodeKey;

    /**
     * State of the ad currently on screen, shared by all inner listeners through their parent
     * reference. AdDisplayedListener resets and refills these fields; buildEventData and the
     * close, custom and click listeners only read them, except that ClickEventListener sets
     * clicked.
     */
    String placementId;
    String url;
    /**
     * Holds either a destination URL or an advertiser id plus its id type, taken from the
     * placement response; null when neither was found.
     */
    JSONObject adExtras;
    Advertising.AdType adType;
    JSONObject responseData;
    String responseType;
    String placementName;
    /**
     * Becomes true once a click URL matches wpPattern or amzPattern; later clicks are then
     * reported as EVENT_CLICK_EXTRA instead of EVENT_AD_CLICKED. Cleared on each new display.
     */
    boolean clicked;

    static {
        try {
            // Fills the 888-entry table that decodeString indexes by offset; every offset plus
            // length used in this class must stay within 888, and the largest use (offset 861,
            // length 27) ends exactly at 888.
            final char[] data = new char[888];
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(data, 0, 888);
            decodeTable = data;
            decodeKey = 1424460247257453353L;
        } catch (final Throwable t) {
            // Any failure while building the table is rethrown unchanged, so the class fails to
            // initialize instead of leaving decodeTable null.
            throw sneakyThrow(t);
        }
    }

    /**
     * Class methods
     */

    public TapjoyAdListener(final DralatecConnector connector) {
        super(connector);
    }

    /**
     * Browser-level keys (suffix at offset 1) feed the three Browser listeners; activity-level
     * keys (suffix at offset 14) feed the display, click, custom and close listeners. These same
     * suffix strings are the second entry in buildBrowserParams and buildActivityParams, which
     * ties each event key to one watcher set up in setupListeners.
     */
    @Override
    public final void register() {
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decodeString(1, (char)22645, 0) + decodeString(13, (char)0, 1), new BrowserDisplayedListener(this));
        registerForEvent(EVENT_INTG_AD_CLICKED + decodeString(1, (char)22645, 0) + decodeString(13, (char)0, 1), new BrowserClickedListener(this));
        registerForEvent(EVENT_INTG_AD_CLOSED + decodeString(1, (char)22645, 0) + decodeString(13, (char)0, 1), new BrowserClosedListener(this));
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decodeString(1, (char)22645, 0) + decodeString(18, (char)0, 14), new AdDisplayedListener(this));
        registerForEvent(EVENT_INTG_AD_CLICKED + decodeString(1, (char)22645, 0) + decodeString(18, (char)0, 14), new ClickEventListener(this));
        registerForEvent(EVENT_CUSTOM + decodeString(1, (char)22645, 0) + decodeString(18, (char)0, 14), new CustomEventListener(this));
        registerForEvent(EVENT_INTG_AD_CLOSED + decodeString(1, (char)22645, 0) + decodeString(18, (char)0, 14), new AdClosedListener(this));
    }

    /**
     * Registers four watchers: the Browser class, the TJAdUnitActivity with its extra script
     * settings, and the TJContentActivity and ActionHandler classes with a shared generic type
     * value.
     */
    @Override
    public final void setupListeners() {
        setupActivityListener(buildBrowserParams());
        setupActivityListener(buildActivityParams());
        setupActivityListener(buildClassParams(TJContentActivity.class));
        setupActivityListener(buildClassParams(ActionHandler.class));
    }

    /**
     * Rebuilds the same four parameter objects used in setupListeners, in a different order, and
     * passes each to removeActivityListener.
     */
    @Override
    public final void destroy() {
        removeActivityListener(buildActivityParams());
        removeActivityListener(buildClassParams(TJContentActivity.class));
        removeActivityListener(buildClassParams(ActionHandler.class));
        removeActivityListener(buildBrowserParams());
    }

    /**
     * Helper methods
     */

    final JSONObject buildEventData(final JSONObject fromData, final boolean extraEvent) {
        // Works on a copy, so the caller's eventData is not changed by the keys added below.
        JSONObject data = this.getAgent().copyJSONObject(fromData);
        try {
            // Only extra events carry the placement state; org.json drops a key when put is given
            // null, so fields not yet set by a display event (placementName, url, a null adType)
            // are left out, not written as null.
            if (extraEvent) {
                data.put(decodeString(11, (char)0, 821), this.placementName);
                data.put(decodeString(8, (char)0, 832), this.responseType);
                if (this.responseData != null) {
                    // Response fields are merged after the placement name and response type, so a
                    // response key with the same name would overwrite them.
                    getAgent().copyJSONEntries(data, this.responseData);
                }
                data.put(decodeString(8, (char)0, 840), this.placementId);
                data.put(decodeString(8, (char)0, 848), this.url);
                data.put(EVENT_KEY_AD_TYPE, (this.adType != null) ? this.adType.getValue() : null);
            }
            // Integration name, a fixed string under EVENT_KEY_IV and the SDK version are added to
            // every event, whether or not extraEvent is set.
            data.put(EVENT_KEY_INTEGRATION, getConnector().getConnectorName());
            data.put(EVENT_KEY_IV, decodeString(5, (char)0, 856));
            data.put(EVENT_KEY_SIV, getConnector().getSdkVersion());

        } catch (final JSONException e) {
            // On a JSON failure the partly filled copy is still returned, so the event is still
            // sent with fewer keys.
            LogUtils.LogError(decodeString(22, (char)0, 85), decodeString(27, (char)0, 861) + e.getLocalizedMessage());
        }

        return data;
    }

    private JSONObject buildActivityParams() {
        final JSONObject params = new JSONObject();

        try {
            // The first two keys (offsets 32 and 46) are shared by all three builders: the watched
            // class name and a type string.
            params.put(decodeString(14, (char)3688, 32), TJAdUnitActivity.class.getName());
            params.put(decodeString(14, (char)0, 46), decodeString(18, (char)0, 14));
            // Only the ad unit activity gets the web view script, the MraidView class name and the
            // extra flag at offset 185.
            params.put(decodeString(10, (char)16152, 153), getWebViewJs());
            params.put(decodeString(22, (char)0, 163), MraidView.class.getName());
            params.put(decodeString(16, (char)53145, 60), true);
            params.put(decodeString(9, (char)0, 76), "");
            params.put(decodeString(17, (char)0, 185), true);
        } catch (final JSONException e) {
            LogUtils.LogError(decodeString(22, (char)0, 85), decodeString(29, (char)0, 107) + e + decodeString(3, (char)0, 136) + e.getLocalizedMessage());
        }

        return params;
    }

    /**
     * Static and stateless; each call returns a new object, so setupListeners and destroy each
     * build their own.
     */
    private static JSONObject buildClassParams(final Class clazz) {
        final JSONObject params = new JSONObject();

        try {
            params.put(decodeString(14, (char)3688, 32), clazz.getName());
            params.put(decodeString(14, (char)0, 46), decodeString(14, (char)0, 139));
        } catch (final JSONException e) {
            LogUtils.LogError(decodeString(22, (char)0, 85), decodeString(29, (char)0, 107) + e + decodeString(3, (char)0, 136) + e.getLocalizedMessage());
        }

        return params;
    }

    private static JSONObject buildBrowserParams() {
        final JSONObject params = new JSONObject();

        try {
            params.put(decodeString(14, (char)3688, 32), Browser.class.getName());
            params.put(decodeString(14, (char)0, 46), decodeString(13, (char)0, 1));
            params.put(decodeString(16, (char)53145, 60), true);
            params.put(decodeString(9, (char)0, 76), "");
        } catch (final JSONException e) {
            LogUtils.LogError(decodeString(22, (char)0, 85), decodeString(29, (char)0, 107) + e + decodeString(3, (char)0, 136) + e.getLocalizedMessage());
        }

        return params;
    }

    /**
     * Reads the first field of type TJPlacementData declared on the activity, so it depends on the
     * SDK activity keeping such a field. Any failure is reported as an integration error and gives
     * null; a null activity or a missing field ends up there too. Every caller checks for null
     * before going on.
     */
    private TJPlacementData findPlacementData(final Activity activity) {
        TJPlacementData placementData = null;

        try {
            final Field field = this.getAgent().getFirstFieldOfType(activity, TJPlacementData.class);
            field.setAccessible(true);
            placementData = (TJPlacementData) field.get(activity);
        } catch (final Exception e) {
            this.getAgent().sendErrorForIntegration(decodeString(22, (char)0, 85), decodeString(30, (char)0, 202) + e.getLocalizedMessage(), getConnector().getConnectorDisplayName(), e);
        }

        return placementData;
    }

    /**
     * Returns the value that follows the key in the response, up to the next comma; null if it cannot be found.
     */
    static String extractValue(final String response, final String key) {
        try {
            final String locationValue = response.substring(response.indexOf(key));
            return locationValue.substring(0, locationValue.indexOf(',')).replace(decodeString(1, (char)6703, 313), "").split(decodeString(1, (char)22645, 0))[1];
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Decodes an interned string from the encoded table.
     */
    static String decodeString(final int length, final char key, final int offset) {
        // Character i is table[offset + i] XOR (i * decodeKey) XOR key, cut to 16 bits by the char
        // cast. For length 3 and offset 136 it reads entries 136 to 138. Interning lets equal
        // results share one instance.
        final char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (int) (decodeTable[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(result).intern();
    }

    /**
     * Generic erasure makes the cast unchecked, so a checked Throwable passes through without
     * wrapping; the RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Internal classes
     */

    private static final class BrowserDisplayedListener extends LocalEvent {
        private TapjoyAdListener parent;

        BrowserDisplayedListener(final TapjoyAdListener parent) {
            super();
            this.parent = parent;
        }

        @Override
        public void onEvent(final JSONObject eventData, final Object... params) {
            this.parent.sendEvent(this.parent.EVENT_BROWSER_DISPLAYED, this.parent.buildEventData(eventData, false));
        }
    }

    private static final class BrowserClickedListener extends LocalEvent {
        private TapjoyAdListener parent;

        BrowserClickedListener(final TapjoyAdListener parent) {
            super();
            this.parent = parent;
        }

        @Override
        public void onEvent(final JSONObject eventData, final Object... params) {
            this.parent.sendEvent(this.parent.EVENT_BROWSER_CLICKED, this.parent.buildEventData(eventData, false));
        }
    }

    private static final class BrowserClosedListener extends LocalEvent {
        private TapjoyAdListener parent;

        BrowserClosedListener(final TapjoyAdListener parent) {
            super();
            this.parent = parent;
        }

        @Override
        public void onEvent(final JSONObject eventData, final Object... params) {
            this.parent.sendEvent(this.parent.EVENT_BROWSER_CLOSED, this.parent.buildEventData(eventData, false));
        }
    }

    private static final class AdDisplayedListener extends LocalEvent {
        private TapjoyAdListener parent;

        AdDisplayedListener(final TapjoyAdListener parent) {
            super();
            this.parent = parent;
        }

        @Override
        public void onEvent(final JSONObject eventData, final Object... params) {
            // The activity is the second event parameter; activities without placement data with a
            // name are ignored, which keeps non-Tapjoy screens from resetting the shared state.
            final Activity activity = (Activity) this.getParam(1, params);
            TJPlacementData placementData = this.parent.findPlacementData(activity);

            if ((placementData != null) && (placementData.getPlacementName() != null)) {
                // Resetting clicked and adExtras first keeps the click state and extras of a
                // previous ad from leaking into this one.
                this.parent.clicked = false;
                this.parent.adExtras = null;
                placementData = this.parent.findPlacementData(activity);

                this.parent.placementName = null;
                this.parent.url = null;
                this.parent.placementId = null;
                this.parent.responseType = null;
                this.parent.responseData = null;
                // Interstitial is the default type when the response is missing or has no matching
                // type marker.
                this.parent.adType = Advertising.AdType.INTERSTITIAL;

                if (this.parent.url == null) {
                    this.parent.url = placementData.getUrl();
                    // The pattern must match the whole URL; group 1 becomes placementId, and when
                    // it does not match placementId stays null.
                    final Pattern p = Pattern.compile(decodeString(69, (char)29054, 232));
                    final Matcher m = p.matcher(this.parent.url);
                    if (m.matches()) {
                        this.parent.placementId = m.group(1);
                    }
                }

                this.parent.placementName = placementData.getPlacementName();

                try {
                    final String response = placementData.getHttpResponse();
                    if ((response != null) && (response.contains(decodeString(11, (char)41832, 366)))) {
                        this.parent.responseType = extractValue(response, decodeString(11, (char)41832, 366));

                        // Falls back to a fixed type string, so responseType is never null once
                        // this branch runs, and the else-if below always applies when type is
                        // null.
                        if (this.parent.responseType == null) {
                            this.parent.responseType = decodeString(7, (char)24472, 377);
                        }

                        this.parent.responseData = new JSONObject();
                        final String type = extractValue(response, decodeString(13, (char)0, 384));
                        this.parent.responseData.put(decodeString(6, (char)11909, 397), type);
                        this.parent.responseData.put(decodeString(7, (char)0, 403), extractValue(response, decodeString(7, (char)0, 410)));
                        this.parent.responseData.put(decodeString(6, (char)0, 417), extractValue(response, decodeString(13, (char)0, 423)));
                        this.parent.responseData.put(decodeString(7, (char)0, 436), extractValue(response, decodeString(11, (char)39901, 443)));

                        // An explicit type value in the response takes precedence: one value means
                        // rewarded video, the offer wall value means offer wall, and anything else
                        // means interstitial. Without it, the response type is checked, where
                        // three values mean rewarded video and the same offer wall value means
                        // offer wall.
                        if (type != null) {
                            if (!type.equals(decodeString(11, (char)0, 454))) {
                                if (type.equals(decodeString(9, (char)64762, 465))) {
                                    this.parent.adType = Advertising.AdType.OFFER_WALL;
                                } else if (type.equals(decodeString(8, (char)56971, 474))) {
                                    this.parent.adType = Advertising.AdType.INTERSTITIAL;
                                } else {
                                    this.parent.adType = Advertising.AdType.INTERSTITIAL;
                                }
                            } else {
                                this.parent.adType = Advertising.AdType.REWARDED_VIDEO;
                            }
                        } else if (this.parent.responseType != null) {
                            if (!this.parent.responseType.equals(decodeString(11, (char)0, 482)) && !this.parent.responseType.equals(decodeString(11, (char)0, 493)) && !this.parent.responseType.equals(decodeString(13, (char)44878, 504))) {
                                if (this.parent.responseType.equals(decodeString(9, (char)64762, 465))) {
                                    this.parent.adType = Advertising.AdType.OFFER_WALL;
                                } else {
                                    this.parent.adType = Advertising.AdType.INTERSTITIAL;
                                }
                            } else {
                                this.parent.adType = Advertising.AdType.REWARDED_VIDEO;
                            }
                        }
                    }
                } catch (final Exception e) {
                    this.parent.getAgent().sendErrorForIntegration(decodeString(22, (char)0, 85), decodeString(46, (char)8468, 320) + e.getLocalizedMessage(), this.parent.getConnector().getConnectorDisplayName(), e);
                }

                // A separate try block, so a parsing failure above still lets extras be read and
                // the display event be sent. The destination URL marker is checked first; the
                // advertiser marker is used only when it is absent.
                try {
                    final String response = placementData.getHttpResponse();
                    if (response != null) {
                        if (response.contains(decodeString(9, (char)0, 301))) {
                            final String urlValue = response.substring(response.indexOf(decodeString(9, (char)0, 301)));
                            // The text up to the next comma is split on a three-character
                            // separator and element 1 is kept; without a comma after the marker,
                            // substring throws and the error is reported through the catch below.
                            final String[] splitData = urlValue.substring(0, urlValue.indexOf(',')).split(decodeString(3, (char)4515, 310));

                            if (splitData.length > 1) {
                                final String url = splitData[1].replace(decodeString(1, (char)6703, 313), "");
                                if (!TextUtils.isEmpty(url)) {
                                    this.parent.adExtras = new JSONObject();
                                    this.parent.adExtras.put(this.parent.EVENT_KEY_DESTINATION_URL, url);
                                }
                            }
                        } else if (response.contains(decodeString(6, (char)43644, 314))) {
                            final String urlValue = response.substring(response.indexOf(decodeString(6, (char)43644, 314)));
                            final String[] splitData = urlValue.substring(0, urlValue.indexOf(',')).split(decodeString(3, (char)4515, 310));

                            if (splitData.length > 1) {
                                final String url = splitData[1].replace(decodeString(1, (char)6703, 313), "");
                                if (!TextUtils.isEmpty(url)) {
                                    this.parent.adExtras = new JSONObject();
                                    this.parent.adExtras.put(this.parent.EVENT_KEY_ADVERTISER_ID, url);
                                    this.parent.adExtras.put(this.parent.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.APP_NAME.getValue());
                                }
                            }
                        }
                    }
                } catch (final Exception e) {
                    this.parent.getAgent().sendErrorForIntegration(decodeString(22, (char)0, 85), decodeString(46, (char)8468, 320) + e.getLocalizedMessage(), this.parent.getConnector().getConnectorDisplayName(), e);
                }

                // The display event is always sent before the extra impression event, so receivers
                // see the impression first.
                this.parent.sendEvent(this.parent.EVENT_AD_DISPLAYED, this.parent.buildEventData(eventData, true));

                if (this.parent.adExtras != null) {
                    final JSONObject data = this.parent.getAgent().copyJSONObject(this.parent.adExtras);

                    try {
                        // getString throws when the key is missing, which the empty catch turns
                        // into leaving the hash out.
                        data.put(this.parent.EVENT_KEY_AD_HASH, eventData.getString(this.parent.EVENT_KEY_AD_HASH));
                    } catch (final JSONException e) {
                        // the ad hash is optional
                    }

                    // As filled above, adExtras always holds a destination URL or an advertiser
                    // id, so an extra impression event follows whenever adExtras is non-null.
                    if (data.has(this.parent.EVENT_KEY_FINAL_URL) || data.has(this.parent.EVENT_KEY_DESTINATION_URL)) {
                        this.parent.sendEvent(this.parent.EVENT_IMP_EXTRA, this.parent.buildEventData(data, true));
                    } else if (data.has(this.parent.EVENT_KEY_ADVERTISER_ID)) {
                        this.parent.sendEvent(this.parent.EVENT_IMP_EXTRA, this.parent.buildEventData(data, true));
                    }
                }
            }
        }
    }

    private static final class AdClosedListener extends LocalEvent {
        private TapjoyAdListener parent;

        AdClosedListener(final TapjoyAdListener parent) {
            super();
            this.parent = parent;
        }

        @Override
        public void onEvent(final JSONObject eventData, final Object... params) {
            final Activity activity = (Activity) this.getParam(1, params);
            final TJPlacementData placementData = this.parent.findPlacementData(activity);

            // Same guard as on display: closes of activities without named placement data are not
            // reported.
            if ((placementData == null) || (placementData.getPlacementName() == null)) {
                return;
            }

            if (this.parent.adExtras != null) {
                // Extras are merged into the incoming eventData object itself before
                // buildEventData copies it.
                this.parent.getAgent().copyJSONEntries(eventData, this.parent.adExtras);
            }

            this.parent.sendEvent(this.parent.EVENT_AD_CLOSED, this.parent.buildEventData(eventData, true));
        }
    }

    private static final class CustomEventListener extends LocalEvent {
        private TapjoyAdListener parent;

        CustomEventListener(final TapjoyAdListener parent) {
            super();
            this.parent = parent;
        }

        @Override
        public void onEvent(final JSONObject eventData, final Object... params) {
            final Activity activity = (Activity) this.getParam(1, params);
            final TJPlacementData placementData = this.parent.findPlacementData(activity);

            if ((placementData == null) || (placementData.getPlacementName() == null)) {
                return;
            }

            // optString returns an empty string for a missing key, and the name is removed so it
            // is not sent again inside the payload.
            final String eventName = eventData.optString(decodeString(5, (char)0, 816));
            eventData.remove(decodeString(5, (char)0, 816));

            if (!TextUtils.isEmpty(eventName)) {
                // Only the video completion event carries the ad extras; other custom events get
                // just the placement state.
                if (eventName.equals(this.parent.EVENT_VIDEO_COMPLETED) && (this.parent.adExtras != null)) {
                    this.parent.getAgent().copyJSONEntries(eventData, this.parent.adExtras);
                }

                this.parent.sendEvent(eventName, this.parent.buildEventData(eventData, true));
            }
        }
    }

    private static final class ClickEventListener extends LocalEvent {
        private TapjoyAdListener parent;

        ClickEventListener(final TapjoyAdListener parent) {
            super();
            this.parent = parent;
        }

        @Override
        public void onEvent(final JSONObject eventData, final Object... params) {
            // Checks run in order and the first one that decides returns: ignored prefixes, then
            // wpPattern or amzPattern as a primary click, then the rewarded video exclusion, then
            // follow-up clicks, then the two accepted prefixes.
            final String destinationUrl = eventData.optString(this.parent.EVENT_KEY_CLICK_URL);
            if (!TextUtils.isEmpty(destinationUrl)) {
                if (destinationUrl.startsWith(decodeString(50, (char)30805, 517))) {
                    return;
                }

                if (destinationUrl.startsWith(decodeString(41, (char)0, 567)) ||
                    destinationUrl.startsWith(decodeString(25, (char)0, 608)) ||
                    destinationUrl.startsWith(decodeString(42, (char)0, 633))) {
                    return;
                }

                final Pattern wpPattern = Pattern.compile(decodeString(38, (char)44162, 675));
                Matcher wpMatcher = wpPattern.matcher(destinationUrl);
                final Pattern amzPattern = Pattern.compile(decodeString(54, (char)24770, 713));
                Matcher amzMatcher = amzPattern.matcher(destinationUrl);

                // A full match on either pattern is always reported as EVENT_AD_CLICKED, even
                // after an earlier click, and marks the ad as clicked for later clicks.
                if (wpMatcher.matches() || amzMatcher.matches()) {
                    this.parent.clicked = true;

                    if (this.parent.adExtras != null) {
                        this.parent.getAgent().copyJSONEntries(eventData, this.parent.adExtras);
                    }

                    this.parent.sendEvent(this.parent.EVENT_AD_CLICKED, this.parent.buildEventData(eventData, true));
                    return;
                }

                final Pattern urlPattern = Pattern.compile(decodeString(39, (char)38576, 767));
                final Matcher urlMatcher = urlPattern.matcher(destinationUrl);
                if (urlMatcher.matches()) {
                    // URLs matching this pattern are dropped only for rewarded video; for other ad
                    // types they go on to the checks below.
                    if (this.parent.adType == Advertising.AdType.REWARDED_VIDEO) {
                        return;
                    }
                }

                // After a primary click, any further URL that reaches this point is reported as a
                // follow-up click, without the ad extras.
                if (this.parent.clicked) {
                    this.parent.sendEvent(this.parent.EVENT_CLICK_EXTRA, this.parent.buildEventData(eventData, true));
                    return;
                }

                // Only URLs with one of these two prefixes count as a first click; this path
                // leaves clicked unchanged, so a later click with such a prefix is again reported
                // as EVENT_AD_CLICKED.
                if (!destinationUrl.startsWith(decodeString(4, (char)0, 806)) && !destinationUrl.startsWith(decodeString(6, (char)0, 810))) {
                    return;
                }

                if (this.parent.adExtras != null) {
                    this.parent.getAgent().copyJSONEntries(eventData, this.parent.adExtras);
                }

                this.parent.sendEvent(this.parent.EVENT_AD_CLICKED, this.parent.buildEventData(eventData, true));
            }
        }
    }
}
