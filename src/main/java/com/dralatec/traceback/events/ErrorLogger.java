/*
 * Routes error reports to local logging through LogUtils and on to an EventDispatcher registered
 * by setLogSink. Public entry points read a caller line number from a fixed depth of the current
 * stack trace, may log locally, then hand tag, message, a location string and stack trace text to
 * the sink. Every public method catches any Throwable, so a failing step drops the report
 * silently, including when no sink was ever set.
 */
package com.dralatec.traceback.events;

import android.text.TextUtils;
import android.util.Log;

import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class ErrorLogger {

	/**
	 * Held weakly, so once the dispatcher is collected, get() returns null and reports stop after
	 * local logging.
	 */
	private static WeakReference<EventDispatcher> sinkRef;

	private static long xorKey = -6613591192908267303L;
	private static char charKey;
	private static int intKey;

	public static void setLogSink(EventDispatcher sink) {
		sinkRef = new WeakReference<>(sink);
	}

	/**
	 * A throwable with no cause returns itself.
	 */
	public static Throwable
	getRootCause(Throwable throwable) {
		Throwable root = throwable;
		while (root.getCause() != null) {
			root = root.getCause();
		}
		return root;
	}

	// Errors logged here are never tracked
	public static void
	logError(String tag, String msg, Throwable error, boolean withCaller) {
		try {
			logWithLineNumber(tag, msg, error, withCaller, false);
		} catch (Throwable ignored) { }
	}

	public static void logWithLineNumber(String tag, String msg, Throwable error,
		boolean withCaller, boolean track) {
		try {
			// The fixed frame index means that adding or removing a wrapper call between the
			// caller and here shifts which line is reported; a shallower stack throws and is
			// swallowed.
			int lineNumber = Thread.currentThread().getStackTrace()[4].getLineNumber();

			// With withCaller, the throwable gets its own entry only when non-null; otherwise a
			// line-number entry comes before the message and throwable.
			if (withCaller) {
				LogUtils.ExtLogError(tag, msg);
				if (error != null)
					LogUtils.LogError(tag, getObf('\0', 0, "", "", "").intern(), error);
			}
			else {
				LogUtils.LogError(tag, getObf('\u4158', 1729472265, "", "", "").intern() + lineNumber);
				LogUtils.LogError(tag, msg, error);
			}

			// logLocally is false, so the logging above is not repeated; track passes straight to
			// sendEvent.
			dispatchLog(tag, msg, getObf('\0', 0, "", "", "").intern() + lineNumber, lineNumber, error, null, false, track);
		} catch (Throwable ignored) { }
	}

	public static void
	logWithJson(String tag, String msg, String elInfo, Throwable error, JSONObject json) {
		try {
			// Reads frame 5 rather than 4, one frame further up than reportError.
			int line = Thread.currentThread().getStackTrace()[5].getLineNumber();
			dispatchLog(tag, msg, elInfo, line, error, json, true, false);
		} catch (Throwable ignored) { }
	}

	public static void
	reportError(String tag, String msg, String elInfo, Throwable error) {
		try {
			int line = Thread.currentThread().getStackTrace()[4].getLineNumber();
			dispatchLog(tag, msg, elInfo, line, error, null, false, false);
		} catch (Throwable ignored) { }
	}

	private static void
	dispatchLog(String tag, String msg, String elInfo, int line,
				Throwable error, JSONObject json, boolean logLocally, boolean track) {
		try {
			String canned = elInfo;

			if (logLocally) {
				canned = elInfo + getObf('\u4b18', -124810861, "", "", "").intern() + line;
				LogUtils.LogError(tag, getObf('\0', 570868330, "", "", "").intern() + canned
						+ getObf('\u25e8', -528002880, "", "", "").intern());
				LogUtils.LogError(tag, msg, error);
			}

			// No sink means the report ends here.
			EventDispatcher sink = sinkRef.get();
			if (sink == null)
				return;
			sink.sendEvent(tag, msg, canned, Log.getStackTraceString(error), json, track);
		} catch (Throwable ignored) { }
	}

	public static void
	logWithExtra(String tag, String msg, String elInfo, String exDetails) {
		try {
			int line = Thread.currentThread().getStackTrace()[4].getLineNumber();
			// An empty or null elInfo ends the call before anything is logged or tracked.
			if (TextUtils.isEmpty(elInfo)) return;

			String canned = elInfo + getObf('\u4b18', -124810861, "", "", "").intern() + line;
			LogUtils.LogError(tag, getObf('\0', 570868330, "", "", "").intern() + canned
					+ getObf('\u25e8', -528002880, "", "", "").intern());
			LogUtils.LogError(tag, msg + ((exDetails != null)
					? getObf('\u2e7e', -849492531, "", "", "").intern() + exDetails : ""));

			EventDispatcher sink = sinkRef.get();
			if (sink == null) return;
			sink.trackEvent(tag, msg, canned, exDetails);
		} catch (Throwable ignored) { }
	}

	// Decodes a string with a mixer state seeded from keyA and keyB
	private static String getObf(char seed, int offset, String keyA, String keyB, String data) {
		// Output has the same length as data; the XOR result is cast to char, so only the low 16
		// bits of the long key count.
		char[] chars = data.toCharArray();
		char[] mixKey = keyB.toCharArray();
		char[] state = keyA.toCharArray();

		state[0] = (char) (seed ^ state[0]);
		mixKey[2] += (char) offset;

		char[] r = new char[chars.length];

		for (int i = 0; i < r.length; i++) {
			CharMixer.mix(state, mixKey, i);
			r[i] = (char) (chars[i] ^ state[(i + 3) % 4] ^ xorKey ^ intKey ^ charKey);
		}
		return new String(r);
	}
}
