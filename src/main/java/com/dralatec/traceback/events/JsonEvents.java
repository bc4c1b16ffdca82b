/*
 * Reports a custom event through an EventTracker. sendEvent packs the event name, a numeric value
 * and a tag string into a JSONObject under decoded keys. It then logs that object under a decoded
 * event name. A JSONException is logged through LogUtils and ends the call.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonEvents
{
	/** Static Methods **/
	public static void sendEvent(String eventName, double eventValue, String customTags, EventTracker eventTracker)
	{
		// Parameters are added in order, and tracking happens only after all three puts succeed.
		JSONObject customParams = new JSONObject();
		try {
			customParams.put(decode("").intern(), eventName);
			customParams.put(decode("").intern(), eventValue);
			customParams.put(decode("").intern(), customTags);
			eventTracker.logEvent(decode("").intern(), customParams);
		} catch (JSONException e) {
			LogUtils.LogError(decode("").intern(), decode("").intern(), e);
			return;
		}
		int step = seq + 111;
		state = step % 128;
		if ((step % 2 != 0 ? 1 : 0) != 0) {
			try {
				((JsonEvents) null).superHashCode();
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	/** Decode strings **/
	private static String decode(String text)
	{
		char[] chars = null;
		int step = seq + 71;
		state = step % 128;
		if (step % 2 != 0) {
			int marker;
			try {
				int trap = 96 / 0;
				marker = text != null ? 79 : 95;
			} catch (Throwable e) {
				throw e;
			}
			if (marker == 79) {
				chars = text.toCharArray();
			}
		} else if (text != null) {
			chars = text.toCharArray();
		}
		// The first char is a seed and the result is one char shorter; the char at pos is XORed
		// with pos*seed and keyLong, so a 5-char input yields 4 chars.
		char seed = chars[0];
		char[] result = new char[chars.length - 1];
		int pos = 1;
		while (true) {
			if ((pos < chars.length ? 1 : 0) != 1) {
				String decoded = new String(result);
				int next = seq + 47;
				state = next % 128;
				if ((next % 2 != 0 ? 50 : 93) != 93) {
					try {
						int trap = ((Object[]) null).length;
						return decoded;
					} catch (Throwable e) {
						throw e;
					}
				}
				return decoded;
			}
			result[pos - 1] = (char) (int) (chars[pos] ^ pos * seed ^ keyLong);
			pos++;
		}
	}

	private int superHashCode()
	{
		return super.hashCode();
	}

	/** Variables **/
	private static long keyLong = 1944737501488366099L;
	/**
	 * The static counters are shared by every call and stepped modulo 128.
	 */
	private static int state = 0;
	private static int seq = 0x1;
}
