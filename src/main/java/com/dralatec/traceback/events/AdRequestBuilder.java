/*
 * Assembles one JSON object describing install and update times, session presence, settings flags
 * and the account id, with each key produced by decodeString from this class's char table and
 * xorKey. When caching is enabled, the object is handed to analyticsManager.trackEvent before the
 * connector states and metadata are merged into it. The merges run whatever the settings are, and
 * the same object is returned.
 */
package com.dralatec.traceback.events;

import android.content.Context;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON object describing the app's install state and session settings.
 */
public final class AdRequestBuilder {

    static public JSONObject buildRequestJson(String accountId, final AnalyticsManager analyticsManager, ConnectorManager connectorManager, InstalledApps installedApps, Context context, boolean sessionExists, SessionSettings settings) {
        JSONObject contextJson = new JSONObject();
        final long installTime = installedApps.getFirstInstallTime(context.getPackageName());
        final long updateTime = installedApps.getLastUpdateTime(context.getPackageName());
        try {
            // The install and update times are added only when positive, so a zero or negative
            // result from installedApps leaves that key out.
            if (installTime > 0) {
                contextJson.put(decodeString(0, '\0', 3).intern(), installTime);
            }
            if (updateTime > 0) {
                contextJson.put(decodeString(3, '\u8138', 3).intern(), updateTime);
            }

            if (sessionExists) {
                contextJson.put(decodeString(6, '\u9e1f', 2).intern(), true);
            }

            if (settings.isReportingEnabled()) {
                contextJson.put(decodeString(8, '\0', 5).intern(), true);
            }

            // Auto-sync, debug and cache are written only when disabled, and always as false,
            // while the session and reporting keys appear only as true, so a missing key stands
            // for the other state.
            if (!settings.isAutoSyncEnabled()) {
                contextJson.put(decodeString(13, '\0', 5).intern(), false);
            }
            if (!settings.isDebugEnabled()) {
                contextJson.put(decodeString(18, '\0', 6).intern(), false);
            }
            if (!settings.isCacheEnabled()) {
                contextJson.put(decodeString(24, '\u2a1f', 5).intern(), false);
            }

            contextJson.put(decodeString(29, '\u764a', 4).intern(), accountId);
        } catch (JSONException e) {
            // A failed put is logged and building goes on, so keys added before the failure stay
            // in the object.
            LogUtils.LogError(decodeString(33, '\0', 30).intern(), decodeString(63, '\0', 51).intern(), e);
        }

        // trackEvent receives contextJson before the two merge calls below run.
        if (settings.isCacheEnabled()) {
            analyticsManager.trackEvent(context, contextJson);
        }

        JsonHelper.merge(contextJson, connectorManager.connectorStatesToJson());
        JsonHelper.merge(contextJson, connectorManager.connectorMetadataToJson());

        return contextJson;
    }

    private static char[] keyChars = {};
    private static long xorKey = -8760769485934134845L;

    // Decodes an encoded string from the key table.
    private static String decodeString(int offset, char key, int encodedBlockLength) {
        // Output char i is table char (offset + i) XORed with i * xorKey and with key, then cut to
        // 16 bits; for i = 0 the xorKey term is 0, so the first char is just table char offset ^
        // key.
        char[] blockValue = new char[encodedBlockLength];
        int blockOffset = 0;
        while (blockOffset < encodedBlockLength) {
            blockValue[blockOffset] = (char) (keyChars[offset + blockOffset] ^ blockOffset * xorKey ^ key);
            ++blockOffset;
        }
        return new String(blockValue);
    }
}
