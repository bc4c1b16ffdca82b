package com.dralatec.traceback.events;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IDralatecConnector;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.JsContext;
import com.dralatec.traceback.OnValueReceivedListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractDralatecConnector implements IDralatecConnector {

    public static final String TAG = "DRALATEC DralatecConnectorInternal";

    private static int cycleCounter;
    private static int cycleSeed = 1;
    private static char[] charTable = {};

    private List<ConnectorAdListener> adListeners;

    private Context appContext;
    private IAgent agent;

    private JSONObject remoteConfig;

    private String jsBase;
    private JsContext jsContext;

    protected AbstractDralatecConnector(Context context, IAgent agent) {
        appContext = context.getApplicationContext();
        this.agent = agent;
        adListeners = new ArrayList<>();
        remoteConfig = new JSONObject();
    }

    /**
     * Passes the config on to every registered ad listener.
     *
     * @param sessionId the session id to pass on.
     */
    @Override
    public void setConfig(SessionId sessionId) {
        for (ConnectorAdListener adListener : adListeners) {
            adListener.setConfig(sessionId);
        }
    }

    @Override
    public Context getContext() {
        return appContext;
    }

    @Override
    public IAgent getAgent() {
        return agent;
    }

    @Override
    public void addAdListener(ConnectorAdListener adListener) {
        adListeners.add(adListener);
    }

    @Override
    public void loadWebViewJs(String defaultValue, String platform, String webViewId) {
        setJsBase(defaultValue);
        setJsBase(getAgent().getWebViewJs(platform, webViewId, new OnValueReceivedListener() {
            @Override
            public void onValueReceived(String key, String value) {
                setJsBase(value);

                for (ConnectorAdListener adListener : adListeners) {
                    adListener.setupListeners();
                }
            }
        }));
    }

    protected final synchronized String getJsBase() {
        return jsBase;
    }

    @Override
    public void loadUtilsJs(String defaultValue, String platform, String webViewId) {
        initJsContext(defaultValue);
        initJsContext(getAgent().getUtilsJs(platform, webViewId, new OnValueReceivedListener() {
            @Override
            public void onValueReceived(String key, String value) {
                initJsContext(value);
            }
        }));
    }

    protected final void callJsFunction(JsCallback jsCallback, String functionName, Object... params) {
        getJsContext().callFunction(jsCallback, functionName, params);
    }

    private synchronized JsContext getJsContext() {
        return jsContext;
    }

    @Override
    public void loadRemoteConfig(String defaultValue, String platform, String webViewId) {
        parseRemoteConfig(defaultValue);
        parseRemoteConfig(getAgent().getConfig(platform, webViewId, new OnValueReceivedListener() {
            @Override
            public void onValueReceived(String key, String value) {
                parseRemoteConfig(value);
            }
        }));
    }

    protected final synchronized JSONObject getMergedConfig() {
        JSONObject mergedConfig = getAgent().copyJSONObject(getAgent().getCommonConfig());
        getAgent().copyJSONEntries(mergedConfig, remoteConfig);
        return mergedConfig;
    }

    @Override
    public void shutdown() {
        for (ConnectorAdListener adListener : adListeners) {
            adListener.unregisterFromAllEvents();
            adListener.destroy();
        }
    }

    /**
     * Returns the same value as getSdkVersion().
     */
    @Override
    public String getFullSdkVersion() {
        return getSdkVersion();
    }

    private synchronized void setJsBase(String base) {
        if (!TextUtils.isEmpty(base)) {
            jsBase = base;
        }
    }

    private synchronized void initJsContext(String jsSource) {
        if (!TextUtils.isEmpty(jsSource)) {
            jsContext = getAgent().createJsContext(jsSource);
        }
    }

    private synchronized void parseRemoteConfig(String config) {
        if (!TextUtils.isEmpty(config)) {
            try {
                remoteConfig = new JSONObject(config);
            } catch (JSONException e) {
                ErrorLogger.logError(decodeString(new int[]{}, "", true).intern(), decodeString(new int[]{}, "", false).intern(), e, false);
            }
        }
    }

    // Decodes an obfuscated string constant from charTable.
    private static String decodeString(int[] params, String flagString, boolean reverse) {
        try {
            int index = 0;
            byte[] flags = flagString != null ? flagString.getBytes("ISO-8859-1") : null;
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = new char[length];
            System.arraycopy(charTable, offset, source, 0, length);
            char[] decoded;
            if (flags != null) {
                int step = cycleSeed + 17;
                cycleCounter = step % 128;
                int i;
                char last;
                if (step % 2 != 0) {
                    decoded = new char[length];
                    i = 1;
                    last = '\u0001';
                } else {
                    decoded = new char[length];
                    i = 0;
                    last = '\0';
                }
                for (; i < length; i++) {
                    int check = cycleCounter + 27;
                    cycleSeed = check % 128;
                    if (check % 2 == 0 ? flags[i] == 0 : flags[i] == 1) {
                        int inner = cycleSeed + 63;
                        cycleCounter = inner % 128;
                        if (inner % 2 != 0) {
                            decoded[i] = (char) (source[i] * 0 % 0 * last);
                        } else {
                            decoded[i] = (char) ((source[i] << 1) + 1 - last);
                        }
                    } else {
                        decoded[i] = (char) ((source[i] << 1) - last);
                    }
                    last = decoded[i];
                }
            } else {
                decoded = source;
            }
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                int split = length - rotation;
                System.arraycopy(copy, 0, decoded, split, rotation);
                System.arraycopy(copy, rotation, decoded, 0, split);
            }
            char[] result;
            if (reverse) {
                result = new char[length];
                for (int j = 0; j < length; j++) {
                    int step = cycleCounter + 89;
                    cycleSeed = step % 128;
                    result[j] = decoded[length - j - 1];
                }
            } else {
                result = decoded;
            }
            if (shift > 0) {
                int step = cycleCounter + 123;
                cycleSeed = step % 128;
                for (; index < length; index++) {
                    result[index] -= params[2];
                }
            }
            return new String(result);
        } catch (Throwable thrown) {
            throw sneakyRethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
