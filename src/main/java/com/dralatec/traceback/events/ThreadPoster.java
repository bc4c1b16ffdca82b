package com.dralatec.traceback.events;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

public final class ThreadPoster {

	private static long xorKey;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static Handler backgroundHandler;

	static {
		initXorKey();
	}

	public static Handler getMainHandler() {
		return mainHandler;
	}

	// Runs directly when already on the main thread, otherwise posts to it
	static public void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}

	static public void postToMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}

	// Delayed execution on the main thread
	static public void postDelayedOnMain(SafeRunnable runnable, long delayMillis) {
		mainHandler.postDelayed(runnable, delayMillis);
	}

	// Background execution
	static public void postToBackground(Runnable runnable) {
		getBackgroundHandler().post(runnable);
	}

	// Lazily starts the background thread
	private static synchronized Handler getBackgroundHandler() {
		if (backgroundHandler == null) {
			HandlerThread thread = new HandlerThread(decodeString("").intern());
			thread.start();
			backgroundHandler = new Handler(thread.getLooper());
		}
		return backgroundHandler;
	}

	// The first char of the input is the per-string key
	private static String decodeString(String input) {
		char[] chars = input.toCharArray();

		char key = chars[0];
		char[] decoded = new char[chars.length - 1];

		for (int i = 1; i < chars.length; i++) {
			decoded[i - 1] =
					(char) (chars[i] ^ (i * key) ^ xorKey);
		}

		return new String(decoded);
	}

	static void initXorKey() {
		xorKey = 4117699788857725987L;
	}
}
