package com.dralatec.traceback.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;

import net.singular.sdk.Singular;

public final class AttributionTracker implements ReferrerProvider {
	boolean sessionStarted = false;
	boolean attributionEnabled = false;
	int retryCount = 0;
	ServiceHolder fieldLocator = new ServiceHolder();
	static int seed = 1;
	static int counter;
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
	public final void load(final Context context, final AttributionSink listener) {
		new Handler(Looper.getMainLooper()).post(new AttributionTracker$5(this, listener));
		int i = counter + 39;
		seed = i % 128;
		if (i % 2 != 0) {
			return;
		}
		int i1 = 10 / 0;
	}

	static void loadAttribution(AttributionTracker tracker, AttributionSink listener) {
		int i = seed + 47;
		counter = i % 128;
		int i2 = i % 2;
		try {
			Field priv;
			boolean onAM;
			if (i2 == 0) {
				priv = tracker.fieldLocator.getFieldFinder().findFieldByType(Singular.class, boolean.class, 0, true, 0, 0, false, 0);
				priv.setAccessible(true);
				onAM = (Boolean) priv.get(priv.getName());
				tracker.attributionEnabled = true;
			} else {
				priv = tracker.fieldLocator.getFieldFinder().findFieldByType(Singular.class, boolean.class, 1, false, 0, 1, false, 0);
				priv.setAccessible(true);
				onAM = (Boolean) priv.get(priv.getName());
				tracker.attributionEnabled = false;
			}

			if (onAM) {
				Singular.getAttributionData(new AttributionTracker$2(tracker, listener));
			}
		} catch (Throwable t) {
			ErrorLogger.logWithJson(decodeString(new int[]{}, "", false).intern(), decodeString(new int[]{}, "", false).intern(), decodeString(new int[]{}, "", true).intern(), t, null);
			return;
		}

		int i4 = counter + 59;
		seed = i4 % 128;
		if (i4 % 2 == 0) {
			((AttributionTracker) null).hashCode();
		}
	}

	static void dispatch(AttributionTracker tracker, Map params, AttributionSink listener) {
		ThreadPoster.runOnMainThread(new AttributionTracker$1(tracker, listener, params));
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
			int start = key[0];
			int length = key[1];
			int subtract = key[2];
			int rotation = key[3];

			char[] source = new char[length];
			System.arraycopy(decodeTable, start, source, 0, length);
			char[] decoded;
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
		throw (T) thrown;
	}
}
