/*
 * Handles the result of a settings request for SettingsManager. A 2xx response is logged, stored
 * with one key removed, stamped with times, adjusted by half the request duration and applied to
 * the manager. Any other status goes to onError instead. After a success, or after a caught
 * failure, queued callbacks are flushed and the next upload is posted on the manager's handler
 * through RetryTask.
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.LogUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class ResponseCallback implements EventCallback {
	private static int[] scrambleTable = new int[] {};
	final SettingsManager manager;

	ResponseCallback(SettingsManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onComplete(PendingEvent result) {
		try {
			int statusCode = result.getOrigin().getStatusCode();
			String message = result.getOrigin().getMessage();
			// Any status outside 200–299 is an error; onError schedules its own retry, so the
			// return skips the success-path flush and scheduling below.
			if (statusCode < 200 || statusCode > 299) {
				this.onError(result, message);
				return;
			}
			JSONObject responseJson = result.getPayloadJson();
			LogUtils.LogDebug(decodeString(new int[] {}, 19).intern(), decodeString(new int[] {}, 29).intern(), responseJson);

			JSONObject currentConfig = JsonHelper.sanitize(responseJson);
			currentConfig.remove(decodeString(new int[] {}, 3).intern());

			manager.preferences.putTimestampedAsync(decodeString(new int[] {}, 13).intern(), currentConfig.toString());
			responseJson.put(decodeString(new int[] {}, 2).intern(), UrlUtils.currentTimeMillis());
			responseJson.put(decodeString(new int[] {}, 2).intern(), UrlUtils.elapsedRealtime());

			SettingsManager.addHalfDuration(responseJson, result.getDurationMillis());
			manager.applyJson(responseJson);
		} catch (Exception e) {
			// A failure while parsing or applying is only logged, and the code after the catch
			// still flushes pending callbacks and schedules the next upload.
			ErrorLogger.logError(decodeString(new int[] {}, 19).intern(), decodeString(new int[] {}, 32).intern(), e, false);
		}
		// Run the queued callbacks
		manager.flushPending();

		// Schedule the next upload
		scheduleRetry(manager.getResendInterval());
	}

	@Override
	public final void onError(PendingEvent pending, String message) {
		// -1 means no pending event was given; it is not 403, so a retry is still scheduled.
		int statusCode = -1;
		if (pending != null) {
			statusCode = pending.getOrigin().getStatusCode();
		}
		String logMessage = decodeString(new int[] {}, 34).intern() + statusCode;
		LogUtils.LogError(decodeString(new int[] {}, 19).intern(), logMessage);

		// A 403 ends the cycle here: no RetryTask is posted.
		if (statusCode != HttpURLConnection.HTTP_FORBIDDEN) {
			scheduleRetry(manager.getTimeout());
		}
	}

	private void scheduleRetry(int delay) {
		// mainHandler is read while holding the manager's monitor; when it is null the retry is
		// dropped without notice.
		synchronized (manager) {
			if (manager.mainHandler != null) {
				manager.mainHandler.postDelayed(new RetryTask(this), delay);
			}
		}
	}

	// Decodes a string from the given blocks using scrambleTable.
	private static String decodeString(int[] list, int max) {
		// Each pair of ints gives four chars, the high and low 16 bits of each, passed through
		// cryptBlock with a copy of scrambleTable so changes to the copy never reach the shared
		// table; the result is cut to max chars.
		char[] tempVal = new char[4];
		char[] retCipher = new char[(list.length << 1)];
		int[] prtr = scrambleTable.clone();
		int i = 0;
		while (i < list.length) {
			tempVal[0] = (char) (list[i] >> 16);
			tempVal[1] = (char) (list[i]);
			tempVal[2] = (char) (list[i + 1] >> 16);
			tempVal[3] = (char) (list[i + 1]);
			BlowfishCipher.cryptBlock(tempVal, prtr, false);
			retCipher[i << 1] = tempVal[0];
			retCipher[(i << 1) + 1] = tempVal[1];
			retCipher[(i << 1) + 2] = tempVal[2];
			retCipher[(i << 1) + 3] = tempVal[3];
			i += 2;
		}
		return new String(retCipher, 0, max);
	}
}
