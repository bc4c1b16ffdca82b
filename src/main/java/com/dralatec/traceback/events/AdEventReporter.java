package com.dralatec.traceback.events;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdEventReporter {

	private final AdEventTracker reporter;

	public AdEventReporter(AdEventTracker reporter) {
		this.reporter = reporter;
	}

	public final void reportAdShown(Object obj, Advertising.AdType adType, String obvserverName) {
		reporter.onAdDisplayed(buildAdInfo(obj, adType));
		reporter.onAdLoadDelayed(buildAdEvent(obj, adType, obvserverName));
    }

    public final void reportAdError(Object obj, Advertising.AdType adType, String observerName) {
    	reporter.onAdFailed(buildAdEvent(obj, adType, observerName));
    }

    public final void reportAdClosed(Object obj, Advertising.AdType adType, String observerName) {
		reporter.onAdClosed(buildAdEvent(obj, adType, observerName));
    }

    private static JSONObject buildAdInfo(Object obj, Advertising.AdType adType) {
    	JSONObject event = new JSONObject();

		try {
	    	event.put(EncodedStrings.encodedText45, Integer.toHexString(obj.hashCode()));
	    	event.put(EncodedStrings.encodedText43, adType != null ? adType.getValue() : null);
	    	event.put(EncodedStrings.encodedText20, unscramble("").intern());
	    } catch (JSONException e) {
	    	LogUtils.LogError(unscramble("").intern(), unscramble("").intern(), e);
	    }

	    return event;
    }

    private static JSONObject buildAdEvent(Object obj, Advertising.AdType adType, String obvserverName) {
    	JSONObject event = buildAdInfo(obj, adType);

		try {
			event.put(EncodedStrings.encodedText56, obvserverName);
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
        	out[i - 1] = (char) (__string[i] ^ pad * i ^ xorKey);
        }

        return new String(out);
	}
}
