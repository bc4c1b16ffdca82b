package com.dralatec.traceback.events;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up installed packages and their install and update times, to match installs to earlier
 * ad clicks.
 */
final class InstalledApps {
    interface PackageNamesCallback {
        void onPackageNames(List<String> packageNames);
    }

    private Context context;

    InstalledApps(Context context) {
        this.context = context.getApplicationContext();
    }

    private PackageInfo getPackageInfo(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** @return the first install time, or 0 if the package is not installed */
    final long getFirstInstallTime(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info != null ? info.firstInstallTime : 0L;
    }

    /** @return the last update time, or 0 if the package is not installed */
    final long getLastUpdateTime(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info != null ? info.lastUpdateTime : 0L;
    }

    final boolean contains(String packageName) {
        return getPackageInfo(packageName) != null;
    }

    /** Hands the installed ones among {@code packageNames} to the callback. */
    final void filterInstalledPackages(List<String> packageNames, PackageNamesCallback callback) {
        List<String> installed = new ArrayList<String>();
        for (String packageName : packageNames) {
            if (contains(packageName)) {
                installed.add(packageName);
            }
        }
        callback.onPackageNames(installed);
    }
}
