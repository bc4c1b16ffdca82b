/*
 * Builds JSON payloads for ad lifecycle reports and hands them to the AdEventTracker given at
 * construction. buildAdInfo holds the ad's identity hash in hex, the ad type value (null when no
 * type) and a third field from unscramble. buildAdEvent adds the observer name and the
 * package-name advertiser id type. A shown ad makes two tracker calls in order: displayed with the
 * basic info, then load-delayed with the full event.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdEventReporter {

	private final AdEventTracker tracker;

	public AdEventReporter(AdEventTracker tracker) {
		this.tracker = tracker;
	}

	public final void reportAdShown(Object ad, Advertising.AdType adType, String observerName) {
		// Each build call creates a new JSONObject, so the two tracker calls get separate objects.
		tracker.onAdDisplayed(buildAdInfo(ad, adType));
		tracker.onAdLoadDelayed(buildAdEvent(ad, adType, observerName));
    }

    public final void reportAdError(Object ad, Advertising.AdType adType, String observerName) {
    	tracker.onAdFailed(buildAdEvent(ad, adType, observerName));
    }

    public final void reportAdClosed(Object ad, Advertising.AdType adType, String observerName) {
		tracker.onAdClosed(buildAdEvent(ad, adType, observerName));
    }

    private static JSONObject buildAdInfo(Object ad, Advertising.AdType adType) {
    	JSONObject event = new JSONObject();

		try {
	    	// ad must not be null, since hashCode is called on it.
	    	event.put(EncodedStrings.encodedText45, Integer.toHexString(ad.hashCode()));
	    	event.put(EncodedStrings.encodedText43, adType != null ? adType.getValue() : null);
	    	event.put(EncodedStrings.encodedText20, unscramble("").intern());
	    } catch (JSONException e) {
	    	LogUtils.LogError(unscramble("").intern(), unscramble("").intern(), e);
	    }

	    return event;
    }

    private static JSONObject buildAdEvent(Object ad, Advertising.AdType adType, String observerName) {
    	JSONObject event = buildAdInfo(ad, adType);

		try {
			event.put(EncodedStrings.encodedText56, observerName);
			event.put(EncodedStrings.encodedText57, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
		} catch (JSONException e) {
			LogUtils.LogError(unscramble("").intern(), unscramble("").intern(), e);
		}

		return event;
    }

    private static long xorKey = -5957312502979200754L;

	// The first char is the seed; every following char is XORed with its index times the seed and with xorKey.
	private static String unscramble(String data) {
        char[] __string = data.toCharArray();
        int pad = (int) __string[0];
        char[] out = new char[__string.length - 1];

        for (int i = 1; i < __string.length; i++) {
        	// Multiplication binds tighter than XOR, so each char is XORed with pad*i and then
        	// with xorKey; the char cast keeps only the low 16 bits of the long result.
        	out[i - 1] = (char) (__string[i] ^ pad * i ^ xorKey);
        }

        return new String(out);
	}
}
