/*
 * Tracks which activities are started so the app can tell whether it is in foreground, and
 * forwards activity lifecycle events to registered AppStateListener objects. getInstance builds
 * one tracker: on API 14 and up a CallbackTracker, which init registers with the Application as
 * its lifecycle callback, and below that a LegacyLifecycleTracker, which asks ActivityManager for
 * the foreground process instead. In the callback path the framework calls each onActivity method,
 * which updates the weak current-activity reference and the weak map of started activities, then
 * calls every listener on a snapshot of the listener set. Start and stop transitions between zero
 * and one started activity become foreground and background events, unless a configuration change
 * is under way.
 */
package com.dralatec.traceback.events;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks various Application Lifecycle information.
 * Implementations set all callbacks to detect Activity lifecycle and to check if application is running in foreground.
 */
public abstract class LifecycleTracker {

    /**
     * Returns or creates singleton instance of LifecycleTracker.
     */
    public static synchronized LifecycleTracker getInstance() {

        // The check and the creation both run under the class lock of this static synchronized
        // method, so concurrent first callers get the same instance; the subclass is chosen by the
        // SDK level at the first call.
        if (instance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                instance = new CallbackTracker();
            } else {
                instance = new LegacyLifecycleTracker();
                LogUtils.LogDebug(decrypt("").intern(), decrypt("").intern());
            }
        }

        return instance;
    }

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static LifecycleTracker instance = null;

    /**
     * Private, so only the nested classes can extend it; outside code must go through getInstance.
     */
    private LifecycleTracker() {
    }

    /**
     * Initializes lifecycle tracking
     */
    public abstract void init(Application app, Activity activity);

    /**
     * @return Current activity, or null if it is not known.
     */
    public abstract Activity getCurrentActivity();

    /**
     * @return Returns true if app is in foreground
     */
    public abstract boolean isAppInForeground();

    /**
     * Registers listener for AppState events
     */
    public final synchronized void addListener(AppStateListener listener) {
        // Backed by a HashSet, so registering the same listener twice keeps one entry and gives
        // one notification per event.
        listeners.add(listener);
    }

    /**
     * Unregisters listener for AppState events
     */
    public final synchronized void removeListener(AppStateListener listener) {
        listeners.remove(listener);
    }

    protected final synchronized List<AppStateListener> getListeners() {
        // Returns a copy made under the lock, so callers can iterate while other threads add or
        // remove listeners, and a listener that unregisters itself during dispatch does not
        // disturb the loop.
        return new ArrayList<AppStateListener>(listeners);
    }

    /**
     * Written by CallbackTracker.onActivityStopped and read in onActivityStarted; it stays set
     * until the next stop, which suppresses both the background and the foreground event around an
     * activity recreated for a configuration change.
     */
    boolean configChanging = false;
    private Set<AppStateListener> listeners = new HashSet<AppStateListener>();

    private static long stringKey = -3106304685118346891L;

    // the first char of the encoded string is the per-string key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        char key = chars[0];
        char[] result = new char[chars.length - 1];
        // The output is one char shorter than the input: input char i, counting from 1, is XORed
        // with i times the key char and with stringKey, then cut to 16 bits to give output char
        // i-1.
        for (int index = 1; index < chars.length; index++) {
            result[index - 1] = (char) (chars[index] ^ index * key ^ stringKey);
        }
        return new String(result);
    }

    /**
     * Receives the framework's activity callbacks once init registers it; the annotation marks it
     * as needing API 14, which getInstance checks before creating it.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static final class CallbackTracker extends LifecycleTracker implements Application.ActivityLifecycleCallbacks {

        private CallbackTracker() {
        }

        @Override
        public final void init(Application app, Activity activity) {
            synchronized (this) {
                // Only the first call stores the application and registers callbacks, so the
                // tracker is never registered twice. The passed activity is recorded as current
                // and as started, since registering now does not deliver the callbacks for it that
                // already happened.
                if (application == null) {
                    application = new WeakReference<Application>(app);
                    if (activity != null) {
                        activityRef = new WeakReference<Activity>(activity);
                        DeviceInfo.updateScreenMetrics(activity);
                        synchronized (this) {
                            activityStates.put(activity, true);
                        }
                    }

                    app.registerActivityLifecycleCallbacks(this);
                }
            }
        }

        @Override
        public final Activity getCurrentActivity() {
            // Null if no activity has been seen yet or the last one recorded has been garbage
            // collected.
            return (activityRef != null) ? activityRef.get() : null;
        }

        @Override
        public final synchronized boolean isAppInForeground() {
            // Entries leave when their activity stops, and the WeakHashMap also drops activities
            // that are garbage collected, so a nonempty map means at least one started activity is
            // still alive.
            return activityStates.size() > 0;
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            LogUtils.LogDebug(decryptChars(0, '\0', 37).intern(), decryptChars(37, '\u4087', 18).intern() + activity);
            // The try covers the whole listener loop, so an exception from one listener is logged,
            // the listeners after it are skipped for this event, and nothing is thrown back to the
            // framework.
            try {
                // The most recently resumed activity becomes the current one, replacing whatever
                // create, start or init had set.
                activityRef = new WeakReference<Activity>(activity);
                DeviceInfo.updateScreenMetrics(activity);
                for (AppStateListener curListener : getListeners()) {
                    curListener.onActivityResumed(activity);
                }
            } catch (Exception e) {
                ErrorLogger.logError(decryptChars(0, '\0', 37).intern(), decryptChars(55, '\uc62c', 26).intern(), e, false);
            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            LogUtils.LogDebug(decryptChars(0, '\0', 37).intern(), decryptChars(81, '\ud76f', 17).intern() + activity);
            try {
                for (AppStateListener curListener : getListeners()) {
                    curListener.onActivityPaused(activity);
                }
            } catch (Exception e) {
                ErrorLogger.logError(decryptChars(0, '\0', 37).intern(), decryptChars(98, '\u43ff', 25).intern(), e, false);
            }

        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
            LogUtils.LogDebug(decryptChars(0, '\0', 37).intern(), decryptChars(123, '\u70f4', 18).intern() + activity);

            try {
                // Sets the current activity only when none is known yet, under the
                // LifecycleTracker class monitor, and notifyAll wakes any thread waiting on that
                // monitor.
                synchronized (LifecycleTracker.class) {
                    if (activityRef == null) {
                        activityRef = new WeakReference<Activity>(activity);
                        DeviceInfo.updateScreenMetrics(activity);
                        LifecycleTracker.class.notifyAll();
                    }
                }

                for (AppStateListener curListener : getListeners()) {
                    curListener.onActivityCreated(activity, bundle);
                }
            } catch (Exception e) {
                ErrorLogger.logError(decryptChars(0, '\0', 37).intern(), decryptChars(141, '\uc8c6', 26).intern(), e, false);
            }
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            LogUtils.LogDebug(decryptChars(0, '\0', 37).intern(), decryptChars(167, '\u0b3b', 18).intern() + activity);

            try {
                // Fills in the current activity only if init and onActivityCreated have not
                // already set one.
                if (activityRef == null) {
                    activityRef = new WeakReference<Activity>(activity);
                    DeviceInfo.updateScreenMetrics(activity);
                }

                synchronized (this) {
                    activityStates.put(activity, true);
                }

                for (AppStateListener curListener : getListeners()) {
                    curListener.onActivityStarted(activity);
                }

                // An activity whose local class name equals the string returned by decryptChars is
                // still added to the map but never triggers a foreground event, and
                // onActivityStopped never removes it.
                if (!activity.getLocalClassName().equals(decryptChars(185, '\u87c0', 43).intern())) {
                    synchronized (this) {
                        // A size of exactly one means this start took the map from empty to
                        // nonempty. Example: with nothing started, A starts, size 1,
                        // configChanging false, so listeners get onAppReturnedToForeground; B then
                        // starts, size 2, and no event follows.
                        if ((activityStates.size() == 1) && !configChanging) {
                            notifyAppReturnedToForeground(activity);
                            LogUtils.LogDebug(decryptChars(0, '\0', 37).intern(), decryptChars(228, '\0', 17).intern());
                        } else {
                            LogUtils.LogDebug(decryptChars(0, '\0', 37).intern(), decryptChars(245, '\0', 16).intern());
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError(decryptChars(0, '\0', 37).intern(), decryptChars(261, '\0', 26).intern(), e, false);
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            LogUtils.LogDebug(decryptChars(0, '\0', 37).intern(), decryptChars(287, '\u8a17', 18).intern() + activity);
            try {
                for (AppStateListener curListener : getListeners()) {
                    curListener.onActivityStopped(activity);
                }

                // Set before the removal so the count check below sees whether this stop belongs
                // to a configuration change.
                configChanging = activity.isChangingConfigurations();

                // Stays -1 when the activity was not tracked or is the excluded class, so neither
                // an event nor a log follows.
                int count = -1;
                synchronized (this) {
                    if (activityStates.containsKey(activity)
                            && !activity.getLocalClassName().equals(decryptChars(185, '\u87c0', 43).intern())) {
                        activityStates.remove(activity);
                        count = activityStates.size();
                    }
                }

                if (count >= 0) {
                    // Example: A and B started; B stops, count 1, no event; A stops, count 0,
                    // listeners get onAppSentToBackground. On rotation A stops with configChanging
                    // true, count 0 but no event, and the recreated activity's start sends none
                    // either.
                    if ((count == 0) && !configChanging) {
                        notifyAppSentToBackground(activity);
                        LogUtils.LogDebug(decryptChars(0, '\0', 37).intern(), decryptChars(305, '\u6cf5', 17).intern());
                    } else {
                        LogUtils.LogDebug(decryptChars(0, '\0', 37).intern(), decryptChars(245, '\0', 16).intern());
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError(decryptChars(0, '\0', 37).intern(), decryptChars(322, '\0', 26).intern(), e, false);
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            LogUtils.LogDebug(decryptChars(0, '\0', 37).intern(), decryptChars(348, '\0', 28).intern() + activity);
            try {
                for (AppStateListener curListener : getListeners()) {
                    curListener.onActivitySaveInstanceState(activity, bundle);
                }
            } catch (Exception e) {
                ErrorLogger.logError(decryptChars(0, '\0', 37).intern(), decryptChars(376, '\0', 36).intern(), e, false);
            }

        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            LogUtils.LogDebug(decryptChars(0, '\0', 37).intern(), decryptChars(412, '\uee0b', 20).intern() + activity);
            try {
                for (AppStateListener curListener : getListeners()) {
                    curListener.onActivityDestroyed(activity);
                }
            } catch (Exception e) {
                ErrorLogger.logError(decryptChars(0, '\0', 37).intern(), decryptChars(432, '\u56e6', 28).intern(), e, false);
            }
        }

        /**
         * Called after the tracker lock is released, on a listener snapshot.
         */
        private void notifyAppSentToBackground(Activity activity) {
            for (AppStateListener curListener : getListeners()) {
                curListener.onAppSentToBackground(activity);
            }
        }

        /**
         * Called while onActivityStarted holds the tracker lock, so a listener that blocks here
         * also blocks the tracker's other synchronized methods, such as isAppInForeground.
         */
        private void notifyAppReturnedToForeground(Activity activity) {
            for (AppStateListener curListener : getListeners()) {
                curListener.onAppReturnedToForeground(activity);
            }
        }

        // started activities; empty means the app is in background
        private Map<Activity, Boolean> activityStates = new WeakHashMap<Activity, Boolean>();
        /**
         * Weak so that remembering the current activity does not keep it from being garbage
         * collected; written from several callbacks without the tracker lock.
         */
        private WeakReference<Activity> activityRef;
        /**
         * Non-null after the first init, where it serves as the once-only flag.
         */
        private WeakReference<Application> application;

        private static char[] cipherChars = {};
        private static long cipherKey = 1053643271581711584L;

        /**
         * Reads length chars from cipherChars starting at offset; char i is XORed with i times
         * cipherKey and with the key argument, then cut to 16 bits. A key of zero leaves only the
         * index term.
         */
        private static String decryptChars(int offset, char key, int length) {
            char[] result = new char[length];
            for (int index = 0; index < length; index++) {
                result[index] = (char) (cipherChars[offset + index] ^ index * cipherKey ^ key);
            }
            return new String(result);
        }
    }

    /**
     * Lifecycle tracker for API levels below 14. Foreground state is detected from the running app processes.
     */
    static final class LegacyLifecycleTracker extends LifecycleTracker {

        private LegacyLifecycleTracker() {
        }

        @Override
        public final synchronized void init(Application app, Activity activity) {
            // The application takes priority over the activity; with both null, appContext keeps
            // its earlier value, and isAppInForeground needs it set.
            if (app != null) {
                appContext = app.getApplicationContext();
            } else if (activity != null) {
                appContext = activity.getApplicationContext();
            }
        }

        @Override
        public final Activity getCurrentActivity() {
            // Without lifecycle callbacks no activity is ever recorded, so this always returns
            // null.
            return null;
        }

        @Override
        public final boolean isAppInForeground() {
            // Each call queries the system for running processes instead of keeping state, so the
            // answer reflects the moment of the call.
            ActivityManager activityManager = (ActivityManager) appContext.getSystemService(
                    decryptBytes((short) 0, (byte) 0, -10, 1459901033, 2091294333).intern());
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

            // this may return null instead of a list.
            if (appProcesses == null) {
                return false;
            }

            final String packageName = appContext.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Foreground means a running process named exactly like the package has foreground
                // importance; the app's processes with other names are not matched.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }

            return false;
        }


        private Context appContext;

        private static byte[] cipherBytes = {};
        private static short[] cipherShorts;
        private static int charBase = -1459900936;
        private static int lengthOffset = 18;
        private static int indexOffset = -2091294333;


        private static String decryptBytes(short delta, byte mask, int length, int firstChar, int index) {
            StringBuilder strBuilder = new StringBuilder();
            // The length is the argument plus lengthOffset; a sum of -1 switches to a length read
            // from cipherBytes, or from cipherShorts when that is null, at indexOffset plus index.
            int len = length + lengthOffset;
            // a length of -1 means the real length is read from the table
            boolean fromTable = len == -1;
            if (fromTable) {
                if (cipherBytes != null) {
                    len = (byte) (cipherBytes[indexOffset + index] + lengthOffset);
                } else {
                    len = (short) (cipherShorts[indexOffset + index] + lengthOffset);
                }
            }
            // A length of zero or below yields an empty string.
            if (len > 0) {
                // Reading starts at the end of this string's slice and walks back one entry per
                // char; the table form stops one entry later, so its stored length is never read
                // as a char.
                int position = index + len - 2 + indexOffset + (fromTable ? 1 : 0);
                char c = (char) (firstChar + charBase);
                strBuilder.append(c);
                // Each later char is the previous char plus the table entry after adding delta and
                // XOR with mask, so a len of 3 yields the first char followed by two running sums.
                for (int l = 1; l < len; l++) {
                    if (cipherBytes != null) {
                        c += (byte) (cipherBytes[position--] + delta) ^ mask;
                    } else {
                        c += (short) (cipherShorts[position--] + delta) ^ mask;
                    }
                    strBuilder.append(c);
                }
            }
            return strBuilder.toString();
        }
    }
}
