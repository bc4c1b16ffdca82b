/*
 * Loads Singular attribution data and forwards it as a string map to an AttributionSink, with
 * retries driven from the main looper. load posts a LoadRunnable, which makes one attempt and
 * schedules a RetryLoadRunnable five seconds later. loadAttribution reads a boolean field of
 * Singular found by type through reflection, and only when it is true asks Singular for
 * attribution data. The handler converts the JSON result, and dispatch passes it to a
 * SendAttributionRunnable that sends it to the sink and sets sessionStarted, which stops the retry
 * loop. The three instance fields are this shared state and are touched only from these runnables
 * and the static helpers.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.Map;

import net.singular.sdk.AttributionDataHandler;
import net.singular.sdk.Singular;

import org.json.JSONObject;

public final class AttributionTracker implements ReferrerProvider {
	/**
	 * Set only after the sink has been handed attribution data; once true, RetryLoadRunnable stops
	 * rescheduling itself.
	 */
	boolean sessionStarted = false;
	/**
	 * Set by every loadAttribution attempt that gets past the field read; RetryLoadRunnable
	 * retries only while it is true.
	 */
	boolean attributionEnabled = false;
	/**
	 * Counts retry attempts, compared against the limit of 20 in RetryLoadRunnable.
	 */
	int retryCount = 0;
	/**
	 * Supplies the field finder that locates the Singular flag by its type rather than by its
	 * name.
	 */
	ServiceHolder fieldLocator = new ServiceHolder();
	/**
	 * Static values stepped by the methods below; the parity of their sums picks branches, and
	 * they are shared by all instances.
	 */
	static int seed = 1;
	static int counter;
	/**
	 * Character pool that decodeString slices by start offset and length.
	 */
	private static char[] decodeTable = {};

	// Returns the retry count before incrementing it.
	static int incrementRetryCount(AttributionTracker tracker) {
		int i = seed + 85;
		counter = i % 128;
		int i1 = i % 2;
		int previous = tracker.retryCount++;
		int i3 = seed + 65;
		counter = i3 % 128;
		int i4 = i3 % 2;
		return previous;
	}

	/**
	 * Its true result is ignored by the only caller, SendAttributionRunnable.
	 */
	static boolean markSessionStarted(AttributionTracker tracker) {
		int i = seed + 29;
		counter = i % 128;
		int i1 = i % 2;
		tracker.sessionStarted = true;
		int i2 = seed + 21;
		counter = i2 % 128;
		int i3 = i2 % 2;
		return true;
	}

	static int getRetryCount(AttributionTracker tracker) {
		int i = counter + 121;
		seed = i % 128;
		int i1 = i % 2;
		int count = tracker.retryCount;
		int i3 = counter + 21;
		seed = i3 % 128;
		if (i3 % 2 == 0) {
			((AttributionTracker) null).hashCode();
		}
		return count;
	}

	static boolean isAttributionEnabled(AttributionTracker tracker) {
		int i = counter + 21;
		seed = i % 128;
		boolean enabled = tracker.attributionEnabled;
		if (i % 2 == 0) {
			((AttributionTracker) null).hashCode();
		}
		return enabled;
	}

	static boolean isSessionStarted(AttributionTracker tracker) {
		int i = seed + 63;
		counter = i % 128;
		boolean started = tracker.sessionStarted;
		if (i % 2 != 0) {
			((AttributionTracker) null).hashCode();
		}
		int i1 = counter + 113;
		seed = i1 % 128;
		int i2 = i1 % 2;
		return started;
	}

	@Override
	public final void load(final Context context, final AttributionSink sink) {
		// Posting to the main looper makes the first attempt, and every retry it schedules, run on
		// the main thread.
		new Handler(Looper.getMainLooper()).post(new LoadRunnable(this, sink));
		int i = counter + 39;
		seed = i % 128;
		if (i % 2 != 0) {
			return;
		}
		int i1 = 10 / 0;
	}

	static void loadAttribution(AttributionTracker tracker, AttributionSink sink) {
		int i = seed + 47;
		counter = i % 128;
		// The branch follows the parity of seed + 47: with seed 1 this gives 48, which is even, so
		// the first search runs and attributionEnabled becomes true.
		int i2 = i % 2;
		try {
			Field flagField;
			boolean flagSet;
			if (i2 == 0) {
				flagField = tracker.fieldLocator.getFieldFinder().findFieldByType(Singular.class, boolean.class, 0, true, 0, 0, false, 0);
				flagField.setAccessible(true);
				// For a static field, Field.get ignores its object argument, so the passed name
				// has no effect there.
				flagSet = (Boolean) flagField.get(flagField.getName());
				tracker.attributionEnabled = true;
			} else {
				flagField = tracker.fieldLocator.getFieldFinder().findFieldByType(Singular.class, boolean.class, 1, false, 0, 1, false, 0);
				flagField.setAccessible(true);
				flagSet = (Boolean) flagField.get(flagField.getName());
				tracker.attributionEnabled = false;
			}

			// Attribution is requested only when the located flag is true; otherwise the attempt
			// ends quietly and the retry loop decides whether to try again.
			if (flagSet) {
				Singular.getAttributionData(new SingularAttributionHandler(tracker, sink));
			}
		} catch (Throwable t) {
			// Any failure in the lookup, access or request is logged and ends this attempt without
			// requesting data.
			ErrorLogger.logWithJson(decodeString(new int[]{}, "", false).intern(), decodeString(new int[]{}, "", false).intern(), decodeString(new int[]{}, "", true).intern(), t, null);
			return;
		}

		int i4 = counter + 59;
		seed = i4 % 128;
		if (i4 % 2 == 0) {
			((AttributionTracker) null).hashCode();
		}
	}

	static void dispatch(AttributionTracker tracker, Map params, AttributionSink sink) {
		// Running the send through ThreadPoster keeps the sink call and the sessionStarted update
		// on the main thread.
		ThreadPoster.runOnMainThread(new SendAttributionRunnable(tracker, sink, params));
		int i = seed + 39;
		counter = i % 128;
		if (i % 2 != 0) {
			((AttributionTracker) null).hashCode();
		}
	}

	// Decodes a string from the shared character table: start, length, subtracted value and rotation come from key.
	static String decodeString(int[] key, String bits, boolean reverse) {
		try {
			byte[] bArr = null;
			int i = counter + 47;
			seed = i % 128;
			if (i % 2 == 0) {
				((AttributionTracker) null).hashCode();
				bArr = bits != null ? bits.getBytes("ISO-8859-1") : null;
			} else {
				bArr = bits != null ? bits.getBytes("ISO-8859-1") : null;
			}
			// The key array must hold at least four ints: the start offset into decodeTable, the
			// length, the value to subtract and the rotation.
			int start = key[0];
			int length = key[1];
			int subtract = key[2];
			int rotation = key[3];

			char[] source = new char[length];
			System.arraycopy(decodeTable, start, source, 0, length);
			char[] decoded;
			// With bit bytes present, each char becomes twice the source char, plus one when its
			// bit byte is 1, minus the previous result; for example, source 3 with bit 1 and
			// previous 2 gives 3*2+1-2 = 5.
			if (bArr != null) {
				char last;
				int i2;
				int i3 = counter + 1;
				seed = i3 % 128;
				if ((i3 % 2) == 0) {
					decoded = new char[length];
					last = 1;
					i2 = 1;
				} else {
					decoded = new char[length];
					last = 0;
					i2 = 0;
				}
				int i4 = counter + 15;
				seed = i4 % 128;
				int i5 = i4 % 2;
				while (i2 < length) {
					if (bArr[i2] == 1) {
						decoded[i2] = (char) (((source[i2] << 1) + 1) - last);
					} else {
						decoded[i2] = (char) ((source[i2] << 1) - last);
					}
					last = decoded[i2];
					i2++;
				}
			} else {
				decoded = source;
			}
			// This is a left rotation: with length 5 and rotation 2, "abcde" becomes "cdeab".
			if (rotation > 0) {
				char[] r2 = new char[length];
				System.arraycopy(decoded, 0, r2, 0, length);
				System.arraycopy(r2, 0, decoded, length - rotation, rotation);
				System.arraycopy(r2, rotation, decoded, 0, length - rotation);
			}
			if (reverse) {
				char[] r2 = new char[length];
				int i2 = 0;
				while (i2 < length) {
					int i3 = counter + 87;
					seed = i3 % 128;
					if ((i3 % 2) != 0) {
						r2[i2] = decoded[length - i2 - 1];
						i2++;
					} else {
						r2[i2] = decoded[length - i2 + 1];
						i2 += 6;
					}
				}
				decoded = r2;
			}
			// Lowers every char by key[2] after the rotation and the reversal.
			if (subtract > 0) {
				int i2 = seed + 99;
				counter = i2 % 128;
				i2 = i2 % 2;
				int length2 = 0;
				while (true) {
					int i4 = length2 < length ? 51 : 24;
					if (i4 != 51) {
						break;
					} else {
						decoded[length2] -= key[2];
						length2++;
						int i5 = seed + 123;
						counter = i5 % 128;
					}
				}
			}
			return new String(decoded);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Because generics are erased, the cast does nothing at run time, so checked exceptions
		// pass through undeclared; the RuntimeException return type lets callers write throw
		// rethrow(e).
		throw (T) thrown;
	}

	private static final class SendAttributionRunnable extends SafeRunnable {
		private static int seed = 1;
		private static char keyChar;
		private static int keyIndex;
		private static int keyA = -1257438443;
		private static long keyB;

		private AttributionTracker owner;
		private AttributionSink sink;
		private Map params;

		SendAttributionRunnable(AttributionTracker tracker, AttributionSink sink, Map map) {
			super();
			owner = tracker;
			this.sink = sink;
			params = map;
		}

		@Override
		public final void safeRun()
				throws Exception {
			int i = keyIndex + 11;
			seed = i % 128;
			int i2 = i % 2;
			boolean bool = i2 == 0;
			String source;
			if ((bool)) {
				source = decodeString2('\u0aec', 1, "", "\0\0\0\0", "");
			} else {
				source = decodeString2('\u0aec', 0, "", "\0\0\0\0", "");
			}
			// The event name is decoded on each run and sent together with the attribution map.
			sink.send(source.intern(), this.params, null);
			// Marking comes after send, so if send throws, sessionStarted stays false and the
			// retry loop can try again.
			AttributionTracker.markSessionStarted(this.owner);
		}

		private static String decodeString2(char key, int shift, String keyText, String stateText, String data) {
			char[] a = null;
			if (data != null) {
				a = data.toCharArray();
				int i1 = seed + 69;
				keyIndex = i1 % 128;
			}
			char[] k2 = null;
			if (stateText != null) {
				int i1 = seed + 97;
				keyIndex = i1 % 128;
				k2 = stateText.toCharArray();
				if (i1 % 2 != 0) {
					int i2 = 67 / 0;
				}
			}
			char[] k1 = (keyText != null) ? keyText.toCharArray() : null;
			char[] k1c = k1.clone();
			char[] k2c = k2.clone();
			// Only the first key char and the third state char are altered, and this is done on
			// clones so the passed strings stay unchanged.
			k1c[0] = (char) (k1c[0] ^ key);
			k2c[2] = (char) (k2c[2] + shift);

			int len = a.length;
			char[] out = new char[len];
			int i1 = keyIndex + 95;
			seed = i1 % 128;
			int i = 0;
			while (i < len) {
				int i4 = keyIndex + 81;
				seed = i4 % 128;
				if (i4 % 2 == 0) {
					CharMixer.mix(k1c, k2c, i);
					out[i] = (char) (((a[i] & k1c[i * 5 * 4]) - keyB) / keyA / keyChar);
					i += 5;
					continue;
				}
				CharMixer.mix(k1c, k2c, i);
				// Each output char is the input char XORed with k1c[(i+3)%4] and the static keys;
				// i=0 uses k1c[3] and i=1 uses k1c[0], and CharMixer.mix runs with the key arrays
				// before each char.
				out[i] = (char) (a[i] ^ k1c[(i + 3) % 4] ^ keyB ^ keyA ^ keyChar);
				i++;
			}
			return new String(out);
		}
	}

	private static final class SingularAttributionHandler implements AttributionDataHandler {
		private static int seed = 1;
		private static int counter = 0;

		private static int offset = 34;

		private AttributionTracker owner;
		private AttributionSink sink;

		SingularAttributionHandler(AttributionTracker tracker, AttributionSink sink) {
			owner = tracker;
			this.sink = sink;
		}

		@Override
		public final void handle(JSONObject data) {
			int i = counter + 7;
			seed = i % 128;
			int i2 = i % 2;

			try {
				// A JSON value that cannot be converted to a string map ends up in the catch and
				// is logged rather than dispatched.
				AttributionTracker.dispatch(owner, JsonHelper.toStringMap(data), sink);
			} catch (Throwable e) {
				ErrorLogger.logError(decodeString3(24, 12, 128, false, "").intern(), decodeString3(31, 28, 132, false, "").intern(), e, false);
				return;
			}
			int i3 = counter + 61;
			seed = i3 % 128;
			if (i3 % 2 != 0) {
				return;
			}
			int length = ((Object[]) null).length;
		}

		private static String decodeString3(int key, int shift, int overlay, boolean deep, String suspect) {
			int i;

			char[] k1 = (suspect != null) ? suspect.toCharArray() : null;
			char[] out = new char[key];
			i = 0;
			while (i < key) {
				int i2 = counter + 125;
				seed = i2 % 128;
				boolean bool = (i2 % 2) == 0;
				if (bool) {
					out[i] = (char) (overlay - k1[i]);
					out[i] = (char) (out[i] >>> offset);
					i += 99;
				} else {
					// Each char is the suspect char plus overlay minus offset; for example, 100 +
					// 128 - 34 gives 194.
					out[i] = (char) (k1[i] + overlay);
					out[i] = (char) (out[i] - offset);
					i++;
				}
			}
			// Applies the same left rotation as decodeString, by shift places, then reverses the
			// chars when deep is set.
			if (shift > 0) {
				char[] tir = new char[key];
				System.arraycopy(out, 0, tir, 0, key);
				System.arraycopy(tir, 0, out, key - shift, shift);
				System.arraycopy(tir, shift, out, 0, key - shift);
				int i2 = seed + 39;
				counter = i2 % 128;
				int i3 = i2 % 2;
			}
			if ((deep ? 90 : 48) != 48) {
				char[] de = new char[key];
				for (i = 0; i < key; i++) {
					de[i] = out[key - i - 1];
				}
				out = de;
			}
			return new String(out);
		}
	}

	private static final class RetryLoadRunnable extends SafeRunnable {
		private AttributionTracker owner;
		private AttributionSink sink;

		RetryLoadRunnable(AttributionTracker tracker, AttributionSink sink) {
			super();
			owner = tracker;
			this.sink = sink;
		}

		@Override
		public final void safeRun() {
			// The loop stops when attribution is disabled or the sink already has data.
			if (AttributionTracker.isAttributionEnabled(owner) && !AttributionTracker.isSessionStarted(owner)) {
				try {
					// The counter goes up before the attempt, so the limit counts attempts,
					// including one that throws.
					AttributionTracker.incrementRetryCount(owner);
					AttributionTracker.loadAttribution(owner, sink);
				} catch (Exception e) {
					if (e instanceof RuntimeException) {
						if (AttributionTracker.getRetryCount(owner) < 20) {
							// Only a RuntimeException leads to a retry, and only while fewer than
							// 20 attempts are counted. new Handler() binds to the current thread's
							// looper, which is the main looper because this runnable is posted
							// there.
							new Handler().postDelayed(this, 5000L);
						}
					}
				}
			}
		}
	}

	private static final class LoadRunnable extends SafeRunnable {
		private AttributionTracker owner;
		private AttributionSink sink;

		LoadRunnable(AttributionTracker tracker, AttributionSink sink) {
			super();
			owner = tracker;
			this.sink = sink;
		}

		@Override
		public final void safeRun() {
			AttributionTracker.loadAttribution(owner, sink);
			// The retry check is scheduled whatever the first attempt did; it does nothing if the
			// session has already started.
			new Handler(Looper.getMainLooper()).postDelayed(new RetryLoadRunnable(owner, sink), 5000L);
		}
	}
}
