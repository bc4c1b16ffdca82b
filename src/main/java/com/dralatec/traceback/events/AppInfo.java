package com.dralatec.traceback.events;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfo {
    // Counters that steer the class's branch checks.
    private static int flowCounter;
    private static int flowState = 1;
    private static char[] encodedChars = {};
    private static long decodeKey = -2069144886564955147L;

	/**
	 * Checks if the app has the given permission.
	 * @param context The context of the app.
	 * @param permission The permission to check.
	 * @return True if permitted. False otherwise.
	 */
	public static boolean hasPermission(Context context, String permission) {
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            int step = flowState + 61;
            flowCounter = step % 128;
            int nextStep = flowCounter + 51;
            flowState = nextStep % 128;
            return true;
        }
        return false;
    }

	/**
	 * This method adds specific info about the application to the given JSONObject.
	 * The following info is collected:
	 * 1. Package name.
	 * 2. Installer package name.
	 * 3. Application version code.
	 * 4. Application version name.
	 * 5. Application label.
	 * @param context The context of the app.
	 * @param eventJson The JSONObject we're adding to.
	 */
    public static void addPackageInfo(Context context, JSONObject eventJson) {
        String tag;
        String packageName;
        String packageKey;
        PackageInfo packageInfo;
        PackageManager packageManager;
        ApplicationInfo applicationInfo;

        int step = flowState + 1;
        flowCounter = step % 128;

        // The tag and key depend on the counter's parity.
        if (step % 2 != 0) {
            tag = decodeString(4, '\u7aa0', 35).intern();
            packageName = context.getPackageName();
            packageKey = decodeString(1, '\0', 2).intern();
        } else {
            tag = decodeString(2, '\u7aa0', 15).intern();
            packageName = context.getPackageName();
            packageKey = decodeString(0, '\0', 2).intern();
        }

        try {
            eventJson.put(packageKey, packageName);
        } catch (JSONException e) {
            LogUtils.LogError(tag, decodeString(17, '\0', 34).intern(), e);
        }

        packageManager = context.getPackageManager();

        try {
            eventJson.put(decodeString(51, '\u1710', 2).intern(), packageManager.getInstallerPackageName(packageName));
            int installerStep = flowState + 49;
            flowCounter = installerStep % 128;
        } catch (JSONException e) {
            LogUtils.LogDebug(tag, decodeString(53, '\uf832', 52).intern() + e.getLocalizedMessage());
        }

        try {

            // Gather extra information.
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            eventJson.put(decodeString(105, '\0', 2).intern(), Integer.toString(packageInfo.versionCode));
            eventJson.put(decodeString(107, '\0', 2).intern(), packageInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LogDebug(tag, decodeString(109, '\0', 33).intern() + packageName + decodeString(142, '\0', 10).intern()
                    + e.getLocalizedMessage());
        } catch (JSONException e) {
            LogUtils.LogDebug(tag, decodeString(152, '\uaf2b', 46).intern() + e.getLocalizedMessage());
        }

        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            String appName = packageManager.getApplicationLabel(applicationInfo).toString();
            eventJson.put(decodeString(198, '\uae82', 2).intern(), appName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LogDebug(tag, decodeString(109, '\0', 33).intern() + packageName + decodeString(142, '\0', 10).intern()
                    + e.getLocalizedMessage());
            return;
        } catch (JSONException e) {
            LogUtils.LogDebug(tag, decodeString(200, '\ucbd9', 43).intern() + e.getLocalizedMessage());
            return;
        }

        int finalStep = flowCounter + 79;
        flowState = finalStep % 128;
        // Throws a NullPointerException when the counter is even.
        if (finalStep % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

	/**
	 * Checks which of two classes can be loaded.
	 * @return A one-character code for the first loadable class, or a fallback code if neither loads.
	 */
    public static String detectLoadableClass() {
        int step = flowCounter + 43;
        flowState = step % 128;
        String code;
        try {
            Class.forName(decodeString(243, '\u9f96', 30).intern());
            code = decodeString(273, '\0', 1).intern();
        } catch (ClassNotFoundException e) {
            try {
                Class.forName(decodeString(274, '\0', 49).intern());
                return decodeString(323, '\0', 1).intern();
            } catch (ClassNotFoundException ignored) {
                return decodeString(324, '\ucb6b', 1).intern();
            }
        }
        int nextStep = flowCounter + 25;
        flowState = nextStep % 128;
        return code;
    }

    private static String decodeString(int start, char mask, int length) {
        char[] chars = new char[length];
        int step = flowCounter + 9;
        flowState = step % 128;

        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (encodedChars[start + index] ^ index * decodeKey ^ mask);
        }

        String result = new String(chars);
        int nextStep = flowCounter + 9;
        flowState = nextStep % 128;
        // Throws an ArithmeticException when the counter is even.
        if (nextStep % 2 == 0) {
            int quotient = 75 / 0;
        }
        return result;
    }
}
