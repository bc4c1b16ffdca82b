/*
 * Receives the stored entries for a load and strips the key prefix from each key to get package
 * names. It then passes those names to the installed-apps filter, together with a KeysHandler that
 * finishes the load.
 */
package com.dralatec.traceback.events;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

final class EntriesHandler implements AsyncKeevaStore.MapResultListener {
    final EventCache eventCache;
    final EventCache.LoadCallback callback;

    EntriesHandler(EventCache eventCache, EventCache.LoadCallback callback) {
        this.eventCache = eventCache;
        this.callback = callback;
    }

    @Override
    public void onResult(HashMap<String, String> entries) {
        // Stays empty here; KeysHandler fills it and hands it to the load callback.
        final HashMap<String, JSONObject> resultMap = new HashMap<String, JSONObject>();

        // strip the key prefix
        ArrayList<String> packageNames = new ArrayList<String>();
        for (String key : entries.keySet()) {
            // Cuts off as many characters as prefixKey prepends, so a key shorter than that prefix
            // throws.
            packageNames.add(key.substring(EventCache.decodeString(188, (char) 0, 19).intern().length()));
        }

        final InstalledApps.PackageNamesCallback packageNamesHandler = new KeysHandler(
                this, entries, resultMap);
        eventCache.installedApps.filterInstalledPackages(packageNames, packageNamesHandler);
    }
}
