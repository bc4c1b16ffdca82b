/*
 * Sends string lists to an EventTracker as one event whose payload holds the list as a JSON array
 * under one key. sendEntries first drops entries longer than MAX_ENTRY_LENGTH and logs each
 * dropped one, then sends only if some remain. sendList sends a non-null, non-empty list as it is.
 * Both catch any exception and pass it to ErrorLogger with the list appended, so callers never see
 * a failure. Event names, keys and messages come from decodeString, which takes a slice of
 * charTable and transforms it.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a helper for sending events with entries of string lists.
 */
public final class LogEntrySender {

	/**
	 * Entries of up to 50 chars, inclusive, are kept; 51 or more are dropped.
	 */
	private static final int MAX_ENTRY_LENGTH = 50;

	public static void sendEntries(List<String> entries, EventTracker eventReporter) {

        try {
			List<String> filteredEntries = new ArrayList<String>();
			// A null list or null entry throws here; the catch below logs it and nothing is sent.
			for (String entry : entries) {
				if (entry.length() <= MAX_ENTRY_LENGTH) {
					filteredEntries.add(entry);
				} else {
					LogUtils.ExtLogError(decodeString(new int[]{}, "", false).intern(), decodeString(new int[]{}, "", false).intern() + entry + decodeString(new int[]{}, "", false).intern());
				}
			}
			final String errorsEvent = decodeString(new int[]{}, "", false).intern();
			// If every entry was dropped, no event is sent at all.
			if (filteredEntries.size() > 0) {
				eventReporter.logEvent(errorsEvent, toJsonPayload(filteredEntries));
			}
		} catch (Exception e) {
			ErrorLogger.logError(decodeString(new int[]{}, "", false).intern(), decodeString(new int[]{}, "", false).intern() + entries, e, true);
		}
	}

	public static void sendList(List<String> stringList, EventTracker eventReporter) {

		try {
			final String event = decodeString(new int[]{}, "", true).intern();

			if (stringList != null && stringList.size() > 0) {
				eventReporter.logEvent(event, toJsonPayload(stringList));
			}
		} catch (Exception e) {
			ErrorLogger.logError(decodeString(new int[]{}, "", false).intern(), decodeString(new int[]{}, null, true).intern() + stringList, e, true);
		}
	}
	
	/**
	 * A null or empty list yields an empty object with no array key.
	 */
	private static JSONObject toJsonPayload(List<String> stringList) {
		JSONObject payload = new JSONObject();

		if (stringList == null) {
			return payload;
		}

		if (stringList.size() == 0) {
			return payload;
		}

		JSONArray array = new JSONArray();

		// The array keeps the list's order.
		for (String s : stringList) {
			array.put(s);
		}

		try {
			payload.put(decodeString(new int[]{}, "", false).intern(), array);
		} catch (JSONException e) {
			LogUtils.ExtLogError(decodeString(new int[]{}, "", false).intern(),
					decodeString(new int[]{}, "", false).intern() + e.getLocalizedMessage());
		}

		return payload;
	}
	
	

	/**
	 * Decodes a string from charTable.
	 *
	 * @param data    - table offset, length, value subtracted from every char, rotation
	 * @param preKey  - when not null, its bytes choose per char whether 1 is added while unfolding
	 * @param reverse - if true decode will reverse string after decoding
	 */
	private static String decodeString(int[] data, String preKey, boolean reverse) {
		byte[] key;
		try {
			key = (preKey != null) ? preKey.getBytes("") : null;
		} catch (UnsupportedEncodingException e) {
			// Written as a throw so the compiler sees that key is assigned on every path that
			// continues.
			throw sneakyThrow(e);
		}
		// The four ints are table offset, length, subtracted value and rotation; steps run as
		// copy, unfold, rotate, reverse, subtract.
		int offset = data[0];
		int length = data[1];
		int xor = data[2];
		int rol = data[3];


		char[] heap = new char[length];
		System.arraycopy(charTable, offset, heap, 0, length);

		if (key != null) {
			char[] tmp = new char[length];
			char last = 0;
			// Each output char is twice the stored char minus the previous output char, plus 1
			// when the key byte is 1; e.g. stored 5, previous 3, byte 1 gives 10+1-3=8. preKey
			// must supply at least length bytes.
			for (int i = 0; i < length; i++) {
				if (key[i] == 1) { // 1 means +
					tmp[i] = (char) ((heap[i] << 1) + 1 - last);
				} else { // 0 means -
					tmp[i] = (char) ((heap[i] << 1) - last);
				}
				last = tmp[i];
			}
			heap = tmp;
		}

		// Rotates left by rol: with length 5 and rol 2, "abcde" becomes "cdeab"; rol must not
		// exceed length.
		if (rol > 0) {
			char[] tmp = new char[length];
			System.arraycopy(heap, 0, tmp, 0, length);
			System.arraycopy(tmp, 0, heap, length - rol, rol);
			System.arraycopy(tmp, rol, heap, 0, length - rol);
		}


		char[] result;
		if (!reverse) {
			result = heap;
		} else {
			// quick reverse
			result = new char[length];
			for (int i = 0; i < length; i++) {
				result[i] = heap[length - i - 1];
			}
		}

		// subtract the offset if needed
		if (xor > 0) {
			for (int i = 0; i < length; i++) {
				result[i] -= data[2];
			}
		}

		return new String(result);
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

    /**
     * Every decoded text is a slice of this table located by data[0] and data[1].
     */
    private static char[] charTable = {};
}
