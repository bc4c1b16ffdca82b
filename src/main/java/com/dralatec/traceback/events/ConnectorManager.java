/*
 * Loads connector classes by reflection, checks their versions and keeps track of the ones that
 * pass. The constructor wraps an AgentImpl and registers an expander that adds connector state to
 * one named ad event. initialize schedules loading of the default connector list on the main
 * thread. Each class is built on a background thread, and its state is recorded and checked back
 * on the main thread. When settings become ready, connectors named in the refreshed name list are
 * removed and then reloaded. Connector calls go through the agent's connector handler, while the
 * connectors list and the state and metadata maps are shared across these threads.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecTraceback;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectorManager {
    /**
     * Built once in the constructor; supplies the ad event sender and the connector handler, and
     * is passed into every connector constructor.
     */
    IAgent agent;

    SettingsManager settings;

    /**
     * Guards initialize so that loading and the settings callback are registered once; it is set
     * as soon as the work is scheduled, not when loading finishes.
     */
    private boolean initialized = false;

    /**
     * Synchronized because the main thread adds to it while handler tasks copy it; every loop here
     * iterates over a copy. The shutdown task clears it and then sets it to null.
     */
    private List<IConnector> connectors = Collections.synchronizedList(new ArrayList<IConnector>());
    /**
     * Keyed by the name each connector reports; values start from buildConnectorInfo and gain
     * flags during the checks in loadConnectors.
     */
    private Map<String, JSONObject> connectorStates = new HashMap<String, JSONObject>();
    /**
     * Keyed by simple class name; the value is the root-cause text of a failure while building
     * that class.
     */
    private Map<String, String> connectorMetadata = new HashMap<String, String>();

    /**
     * When false, showErrorIfDebug shows no dialog; the constructor overwrites the default.
     */
    boolean debugEnabled = true;
    /**
     * Replaced with a fresh list before the first load and on each settings-ready callback; it
     * decides which connectors are removed and reloaded, and which are only flagged during
     * loading.
     */
    List<String> connectorNames = new ArrayList<String>();
    /**
     * Maps a connector's reported name to the simple class name it was loaded from, so
     * resolveClassNames can turn names back into loadable classes.
     */
    Map<String, String> connectorClassNames = new HashMap<String, String>();


    /**
     * The agent must exist before the expander is added, since the expander is registered on the
     * agent's sender and reads state through this manager.
     */
    public ConnectorManager(Context ctx, final SettingsManager settings, ValueLoader valueLoader, final EventTracker tracker, boolean debugEnabled) {
        this.settings = settings;
        this.agent = new AgentImpl(ctx, valueLoader, tracker, settings);

        final ConnectorManager manager = this;
        this.agent.getAdEventSender().addExpander(new ConnectorEventExpander() {
            @Override
            public final JSONObject getDataToExpand(String name, JSONObject data) {
                // Events with any other name get null, so only this one event receives the
                // connector states.
                if (!name.equals(decodeExpanderName((short) -28, (byte) 0, -14, -20280191, -1965791798).intern())) {
                    return null;
                }
                return manager.connectorStatesToJson();
            }
        });
        this.debugEnabled = debugEnabled;
    }

    /**
     * Runs on the connector handler; the list is copied when the task runs, so only connectors
     * present at that moment receive the config.
     */
    public final void setConfig(final SessionId config) {
        final ConnectorManager manager = this;
        this.agent.getConnectorHandler().post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                List<IConnector> connectorsCopy = new ArrayList<IConnector>(manager.getConnectors());
                for (IConnector connector : connectorsCopy) {
                    connector.setConfig(config);
                }
            }
        });
    }

    /**
     * On the first call this schedules the load and the settings hook on the main thread; later
     * calls only post the runnable to the main thread and load nothing.
     */
    public final synchronized void initialize(final Context ctx, final Runnable runnable) {
        if (!initialized) {
            final ConnectorManager manager = this;
            ThreadPoster.runOnMainThread(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    // The list is replaced before loading so the name checks inside loadConnectors
                    // see the fresh list.
                    manager.connectorNames = SettingsManager.newStringList();
                    loadConnectors(manager, ctx, manager.connectorNames, Arrays.asList(DefaultConnectors.names), runnable);

                    // Reload the connectors whenever the settings are loaded
                    manager.settings.enqueue(new SettingsReadyCallback() {

                        @Override
                        public final void onReady(SettingsManager settings) {
                            // Class names are resolved from the list as it stands before it is
                            // replaced; names with no recorded class are dropped. For example, if
                            // the list holds "A" and connectorClassNames maps "A" to "AConn", the
                            // result is ["AConn"].
                            List<String> connectorsToLoad = resolveClassNames(manager, manager.connectorNames);

                            // Removal and reload below both use this new list rather than the one
                            // just resolved.
                            manager.connectorNames = SettingsManager.newStringList();

                            LogUtils.LogDebug(decryptReloadString('\0', 1569774173, "", "\0\0\0\0", "").intern(), decryptReloadString('\ua112', 0, "", "\0\0\0\0", "").intern());
                            // Removing first shuts down and drops the old instance before the
                            // reload adds a new one under the same name.
                            removeConnectors(manager, manager.connectorNames);

                            LogUtils.LogDebug(decryptReloadString('\0', 1569774173, "", "\0\0\0\0", "").intern(), decryptReloadString('\u35a0', -2109989251, "", "\0\0\0\0", "").intern());
                            loadConnectors(manager, ctx, manager.connectorNames, connectorsToLoad, new SafeRunnable() {
                                @Override
                                public final void safeRun() {
                                    // nothing to do once reloading is done
                                }
                            });
                        }
                    }, true);
                }
            });
            // Set while the main-thread task may still be pending, so a second call in that window
            // takes the else branch and runs its runnable without waiting for loading.
            initialized = true;
        } else {
            ThreadPoster.runOnMainThread(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    runnable.run();
                }
            });
        }
    }

    public final void addAdListener(AdListener adListener) {
        this.agent.getAdEventSender().setAdListener(adListener);
    }

    public final AdEventTracker getAdEventSender() {
        return this.agent.getAdEventSender();
    }

    /**
     * Connectors are shut down on the handler thread after tasks already queued there, but
     * agent.shutdown runs right away on the calling thread without waiting for that task.
     * Afterwards getConnectors returns null.
     */
    public final synchronized void shutdown() {
        final ConnectorManager manager = this;
        this.agent.getConnectorHandler().post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                List<IConnector> connectorsCopy = new ArrayList<IConnector>(manager.getConnectors());
                for (IConnector connector : connectorsCopy) {
                    connector.shutdown();
                }
                manager.getConnectors().clear();
                manager.connectors = null;
            }
        });
        this.agent.shutdown();
    }

    /**
     * The key set is copied before iterating, and each state is looked up again by key. The result
     * holds one entry whose value maps connector names to their state objects; an empty map yields
     * an empty inner object, and on JSONException the error is logged and whatever was built is
     * returned.
     */
    public final JSONObject connectorStatesToJson() {
        JSONObject ret = new JSONObject();
        JSONObject connectorStates = new JSONObject();

        try {
            Set<String> keys = new HashSet<String>(getConnectorStates().keySet());
            for (String connectorName : keys) {
                JSONObject state = getConnectorStates().get(connectorName);
                connectorStates.put(connectorName, state);
            }
            ret.put(decryptString(0, '\u8f55', 4).intern(), connectorStates);
        } catch (JSONException e) {
            LogUtils.LogError(decryptString(4, '\0', 23).intern(), decryptString(27, '\uc26b', 31).intern(), e);
        }
        return ret;
    }

    /**
     * Same shape as connectorStatesToJson, but its values are the failure texts recorded under
     * simple class names.
     */
    public final JSONObject connectorMetadataToJson() {
        JSONObject ret = new JSONObject();
        JSONObject connectorMetadata = new JSONObject();

        try {
            Set<String> keys = new HashSet<String>(getConnectorMetadata().keySet());
            for (String connectorNameKey : keys) {
                connectorMetadata.put(connectorNameKey, getConnectorMetadata().get(connectorNameKey));
            }
            ret.put(decryptString(58, '\0', 4).intern(), connectorMetadata);
        } catch (JSONException e) {
            LogUtils.LogError(decryptString(4, '\0', 23).intern(), decryptString(62, '\ubc55', 29).intern(), e);
        }
        return ret;
    }

    /**
     * Holds the connector version and SDK version; if a put fails, the error is logged and the
     * object is returned with whatever was already stored.
     */
    static JSONObject buildConnectorInfo(IConnector connector) {
        JSONObject state = new JSONObject();
        try {
            state.put(EncodedStrings.encodedText24, connector.getConnectorVersion());
            state.put(EncodedStrings.encodedText25, connector.getSdkVersion());
        } catch (JSONException e) {
            LogUtils.LogError(decryptString(4, '\0', 23).intern(), decryptString(115, '\u4810', 37).intern(), e);
        }

        return state;
    }

    // Getters

    final synchronized List<IConnector> getConnectors() {
        return connectors;
    }

    /**
     * The lock covers only the return; callers read and write the live map outside it.
     */
    final synchronized Map<String, JSONObject> getConnectorStates() {
        return connectorStates;
    }

    final synchronized Map<String, String> getConnectorMetadata() {
        return connectorMetadata;
    }
    // Internal


    // Instantiates each connector class on a background thread, then posts the callback to the main thread.
    private static void loadConnectors(final ConnectorManager manager, final Context ctx, final List<String> connectorNames, final List<String> connectorsToLoad, final Runnable runnable) {
        // The input is copied before looping. Each class name is built from DralatecTraceback's
        // package, a fixed segment, the lowercased simple name, another segment and the simple
        // name, so "Foo" contributes "foo" and then "Foo". Each class gets its own background
        // task, so completion order is not fixed.
        for (final String simpleName : new ArrayList<String>(connectorsToLoad)) {
            final String className = DralatecTraceback.class.getPackage().getName() + decryptString(91, '\0', 14).intern() + simpleName.toLowerCase() + decryptString(105, '\uee6d', 10).intern() + simpleName;

            ThreadPoster.postToBackground(new SafeRunnable() {

                @Override
                public final void safeRun() throws UnsupportedEncodingException {
                    LogUtils.LogDebug(decryptLoaderString(new int[]{}, "", true).intern(), decryptLoaderString(new int[]{}, null, true).intern() + className);
                    try {
                        // Get class
                        Class<?> klass = Class.forName(className);

                        // Get the (Context, IAgent) constructor
                        Constructor<?> constructor = klass.getConstructor(new Class[] { Context.class, IAgent.class });

                        // Construct an instance
                        final IConnector connector = (IConnector) constructor.newInstance(ctx, manager.agent);
                        // Construction happens off the main thread; all state changes and checks
                        // for the new instance are moved back to the main thread.
                        ThreadPoster.runOnMainThread(new SafeRunnable() {

                            @Override
                            public final void safeRun() throws Exception {
                                String tag = decryptStatusString(10, '\0', 23).intern();

                                // Recorded before any check, so even a rejected connector can
                                // later be found by name and reloaded.
                                manager.connectorClassNames.put(connector.getConnectorName(), simpleName);

                                JSONObject state = buildConnectorInfo(connector);

                                // indicate connector activity in progress
                                state.put(decryptStatusString(0, '\u96f9', 2).intern(), true);

                                // The same object stays in the map, so the flags put below are
                                // visible through connectorStatesToJson.
                                manager.getConnectorStates().put(connector.getConnectorName(), state);

                                String sdkVersion = connector.getSdkVersion();
                                // The first matching branch wins. A specific SDK version string is
                                // only logged, and a name already in connectorNames is flagged; in
                                // both cases the connector is not initialized. An out-of-range SDK
                                // version is flagged false and reported, and in the last branch
                                // only a connector that passes the agent check is initialized and
                                // added to the list.
                                if (decryptStatusString(2, '\0', 8).intern().equals(sdkVersion)) {
                                    LogUtils.LogDebug(tag, connector.getConnectorDisplayName() + decryptStatusString(33, '\0', 22).intern());
                                } else if (connectorNames.contains(connector.getConnectorName())) {
                                    LogUtils.LogDebug(tag, connector.getConnectorDisplayName() + decryptStatusString(55, '\u88de', 39).intern());
                                    state.put(decryptStatusString(94, '\ue74a', 3).intern(), true);
                                } else if (!isSdkVersionSupported(connector, sdkVersion)) {
                                    // The failure is reported three ways: a dialog when debug is
                                    // on, ErrorLogger, and the external error log.
                                    state.put(decryptStatusString(321, '\u6b60', 3).intern(), false);
                                    showErrorIfDebug(manager, ctx, decryptStatusString(324, '\uffd2', 5).intern() + simpleName + decryptStatusString(329, '\u8c7a', 36).intern() + simpleName + decryptStatusString(365, '\0', 40).intern());
                                    ErrorLogger.logWithLineNumber(tag,
                                            simpleName
                                                    + decryptStatusString(405, '\0', 13).intern()
                                                    + connector.getSdkVersion()
                                                    + decryptStatusString(418, '\ua79b', 28).intern()
                                                    + connector.getConnectorDisplayName()
                                                    + decryptStatusString(186, '\ub456', 19).intern()
                                                    + connector.getConnectorVersion(),
                                            null, true, true);
                                    LogUtils.ExtLogError(tag, decryptStatusString(274, '\u53cc', 16).intern() + simpleName + decryptStatusString(290, '\u475f', 31).intern());
                                } else {
                                    if (isAgentVersionSupported(connector)) {
                                        // initialize runs later on the handler thread, yet the
                                        // connector is added to the list right after posting, so
                                        // it is listed before initialize has finished.
                                        manager.agent.getConnectorHandler().post(new SafeRunnable() {

                                            @Override
                                            public final void safeRun() {
                                                connector.initialize();
                                                LogUtils.LogDebug(decryptInitString(127, null, null, "").intern(), connector.getConnectorDisplayName() + decryptInitString(127, null, null, "").intern());
                                            }

                                            @Override
                                            public final void onThrowableCaught(Throwable e) {
                                                try {
                                                    // The state entry was stored earlier in the same
                                                    // main-thread task, so the lookup finds it and the
                                                    // flag is set to false.
                                                    manager.getConnectorStates().get(connector.getConnectorName()).put(decryptInitString(127, null, null, "").intern(), false);
                                                } catch (JSONException j) {
                                                    LogUtils.LogError(decryptInitString(127, null, null, "").intern(), decryptInitString(127, null, null, "").intern(), j);
                                                }
                                                ErrorLogger.logWithLineNumber(decryptInitString(127, null, null, "").intern(), decryptInitString(127, null, null, "").intern() + connector.getConnectorDisplayName() + decryptInitString(127, null, null, "").intern(), e, true, true);
                                                LogUtils.ExtLogError(decryptInitString(127, null, null, "").intern(), decryptInitString(127, null, null, "").intern() + connector.getConnectorDisplayName() + decryptInitString(127, null, null, "").intern());
                                            }
                                        });
                                        manager.getConnectors().add(connector);
                                    } else {
                                        // The agent version is too old for this connector, so it
                                        // is flagged false, reported and kept out of the list.
                                        state.put(decryptStatusString(97, '\0', 3).intern(), false);
                                        showErrorIfDebug(manager, ctx, decryptStatusString(100, '\u3070', 12).intern() + simpleName + decryptStatusString(112, '\u9395', 74).intern());
                                        ErrorLogger.logWithLineNumber(tag,
                                                simpleName
                                                        + decryptStatusString(186, '\ub456', 19).intern()
                                                        + connector.getConnectorVersion()
                                                        + decryptStatusString(205, '\0', 34).intern()
                                                        + connector.getMinAgentVersion()
                                                        + decryptStatusString(239, '\0', 29).intern()
                                                        + decryptStatusString(268, '\ucb90', 5).intern()
                                                        + decryptStatusString(273, '\u773f', 1).intern(),
                                                null, true, true);
                                        LogUtils.ExtLogError(tag, decryptStatusString(274, '\u53cc', 16).intern() + simpleName + decryptStatusString(290, '\u475f', 31).intern());
                                    }
                                }

                                // done: drop the in-progress flag again
                                state.remove(decryptStatusString(0, '\u96f9', 2).intern());
                            }

                            @Override
                            public final void onThrowableCaught(Throwable error) {
                                ErrorLogger.logWithLineNumber(decryptStatusString(10, '\0', 23).intern(), decryptStatusString(446, '\0', 29).intern() + className, error, true, true);
                            }
                        });

                    } catch (ClassNotFoundException e) {
                        // A missing class is logged only at debug level and records no metadata,
                        // so an absent connector is not treated as a failure.
                        LogUtils.LogDebug(decryptLoaderString(new int[]{}, "", true).intern(), decryptLoaderString(new int[]{}, "", false).intern() + className + decryptLoaderString(new int[]{}, "", true).intern());
                    } catch (Throwable th) {
                        // Any other failure, such as a missing (Context, IAgent) constructor or an
                        // exception while constructing, stores the root cause text under the
                        // simple name.
                        manager.getConnectorMetadata().put(simpleName, ErrorLogger.getRootCause(th).toString());
                        ErrorLogger.logWithLineNumber(decryptLoaderString(new int[]{}, "", true).intern(), decryptLoaderString(new int[]{}, "", false).intern() + className, th, true, true);
                    }
                }

            });
        }

        // Nothing here waits for the per-class tasks; the callback reaches the main thread through
        // one more background task.
        ThreadPoster.postToBackground(new SafeRunnable() {
            @Override
            public final void safeRun() {
                ThreadPoster.postToMainThread(runnable);
            }
        });


    }

    /**
     * Keeps the input order and any duplicates; names with no recorded class are skipped, so an
     * empty or unknown list gives an empty result.
     */
    private static List<String> resolveClassNames(final ConnectorManager manager, List<String> connectorNames) {
        List<String> classesToLoad = new ArrayList<String>();

        for (String connectorName : connectorNames) {
            String className = manager.connectorClassNames.get(connectorName);

            if (className != null) {
                classesToLoad.add(className);
            }
        }

        return classesToLoad;
    }

    /**
     * The first loop scans a copy and the second removes, so the live list is never changed while
     * it is being scanned. Each shutdown is posted to the handler, but removal from the list
     * happens at once.
     */
    private static void removeConnectors(final ConnectorManager manager, List<String> connectorNames) {
        List<IConnector> connectorsToRemove = new ArrayList<IConnector>();

        for (IConnector connector : new ArrayList<IConnector>(manager.getConnectors())) {
            if (connectorNames.contains(connector.getConnectorName())) {
                connectorsToRemove.add(connector);
            }
        }

        for (final IConnector connector : connectorsToRemove) {
            LogUtils.LogDebug(decryptString(4, '\0', 23).intern(), decryptString(164, '\u01aa', 10).intern() + connector.getConnectorDisplayName() + decryptString(174, '\ub186', 10).intern());
            manager.agent.getConnectorHandler().post(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    connector.shutdown();
                }
            });
            manager.getConnectors().remove(connector);
        }
    }

    /**
     * One specific version string skips the checks. Otherwise an empty or null version fails, and
     * the version must lie between the connector's minimum and maximum inclusive, judged by the
     * sign of UrlUtils.compareVersions. For example, with min "1.5" and max "3.0", "2.0" passes
     * both comparisons, while "3.1" compares above the maximum and is rejected.
     */
    private static boolean isSdkVersionSupported(IConnector connector, String sdkVersion) {
        boolean onDev = decryptString(152, '\0', 7).intern().equals(sdkVersion);

        if (!onDev) {
            if (TextUtils.isEmpty(sdkVersion) || UrlUtils.compareVersions(sdkVersion, connector.getMinSdkVersion()) < 0 || UrlUtils.compareVersions(sdkVersion, connector.getMaxSdkVersion()) > 0) {
                return false;
            }
        }

        return true;
    }

    private static boolean isAgentVersionSupported(IConnector connector) {
        // Compares a fixed agent version string with the connector's minimum; equal versions pass.
        return (UrlUtils.compareVersions(decryptString(159, '\0', 5).intern(), connector.getMinAgentVersion()) >= 0);
    }

    /**
     * The dialog is shown only when debug was enabled in the constructor.
     */
    private static void showErrorIfDebug(ConnectorManager manager, Context ctx, String message) {
        if (!manager.debugEnabled) {
            return;
        }

        UrlUtils.showErrorDialog(ctx, message);
    }

    private static char[] keyChars = {};
    private static long keyLong = 924697495464152945L;

    /**
     * Output char i is the table char at offset+i XOR (i times keyLong) XOR delta, cut to 16 bits,
     * so only the low bits of each product matter, and at i=0 the first char is just the table
     * char XOR delta. Callers use back-to-back slices, such as 0 to 3, 4 to 26 and 27 to 57, so
     * offset plus length must stay inside the table.
     */
    static String decryptString(int offset, char delta, int length) {
        char[] ret = new char[length];
        for (int i = 0; i < length; i++) {
            ret[i] = (char)(keyChars[offset + i] ^ (long)i * keyLong ^ delta);
        }

        return new String(ret);
    }

    // Tables for the string decoded by the ad event expander
    private static byte[] expanderBytes = {};
    /**
     * Read only when expanderBytes is null.
     */
    private static short[] expanderShorts;
    private static int expanderCharBase = 20280307;
    private static int expanderLengthBias = 13;
    private static int expanderOffset = 1965791798;

    /**
     * The count is length plus the bias; a count of -1 means the true count is read from the
     * table. At the one call site the offset cancels expanderOffset, so the table is read from its
     * start. The first char comes from firstChar plus the base, and each later char adds (entry +
     * delta) XOR mask to the previous one, so the chars are cumulative.
     */
    private static String decodeExpanderName(short delta, byte mask, int length, int firstChar, int offset) {
        StringBuilder builder = new StringBuilder();
        int count = length + expanderLengthBias;
        // a length of -1 means the real length is stored in the table
        boolean lengthInTable = count == -1;
        if (lengthInTable) {
            if (expanderBytes != null) {
                count = (byte) (expanderBytes[expanderOffset + offset] + expanderLengthBias);
            } else {
                count = (short) (expanderShorts[expanderOffset + offset] + expanderLengthBias);
            }
        }
        if (count > 0) {
            // Starts at the last entry of the string and walks down; the extra 1 skips the slot
            // that holds the length when the length is stored in the table.
            int index = offset + count - 2 + expanderOffset + (lengthInTable ? 1 : 0);
            char c = (char) (firstChar + expanderCharBase);
            builder.append(c);
            for (int i = 1; i < count; i++) {
                if (expanderBytes != null) {
                    c += (byte) (expanderBytes[index--] + delta) ^ mask;
                } else {
                    c += (short) (expanderShorts[index--] + delta) ^ mask;
                }
                builder.append(c);
            }
        }
        return builder.toString();
    }

    // Keys for the strings logged when the settings are reloaded
    private static char reloadMask = '\ub946';
    private static int reloadIntKey;
    private static long reloadLongKey;

    /**
     * Works on copies of key and seed, mixes mask into the first state char and adds step to the
     * third counter char. CharMixer.mix then updates the state for each position, and the output
     * for position i XORs the input with state slot (i+3)%4 and the three static keys.
     */
    private static String decryptReloadString(char mask, int step, String seed, String key, String data) {
        char[] input = data.toCharArray();
        char[] counter = key.toCharArray().clone();
        char[] state = seed.toCharArray().clone();
        state[0] = (char) (mask ^ state[0]);
        counter[2] += (char) step;
        int length = input.length;
        char[] ret = new char[length];
        for (int i = 0; i < length; i++) {
            CharMixer.mix(state, counter, i);
            ret[i] = (char) (input[i] ^ state[(i + 3) % 4] ^ reloadLongKey ^ reloadIntKey ^ reloadMask);
        }
        return new String(ret);
    }

    // Table for the strings logged while loading a connector class
    private static char[] loaderKeyChars = {};

    /**
     * The params are offset, length, shift and rotation. After the slice is copied, a non-null
     * bits value rebuilds each char as twice the char plus its flag minus the previous result. The
     * chars are then rotated left, optionally reversed, and reduced by shift. For example,
     * rotating [a,b,c,d,e] by 2 gives [c,d,e,a,b].
     */
    private static String decryptLoaderString(int[] params, String bits, boolean reverse) throws UnsupportedEncodingException {
        byte[] flags = bits != null ? bits.getBytes("") : null;
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] chars = new char[length];
        System.arraycopy(loaderKeyChars, offset, chars, 0, length);
        if (flags != null) {
            char[] decoded = new char[length];
            char previous = '\0';
            for (int i = 0; i < length; i++) {
                if (flags[i] == 1) {
                    decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                } else {
                    decoded[i] = (char) ((chars[i] << 1) - previous);
                }
                previous = decoded[i];
            }
            chars = decoded;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            int rest = length - rotation;
            System.arraycopy(copy, 0, chars, rest, rotation);
            System.arraycopy(copy, rotation, chars, 0, rest);
        }
        if (reverse) {
            char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
                reversed[i] = chars[length - i - 1];
            }
            chars = reversed;
        }
        if (shift > 0) {
            for (int i = 0; i < length; i++) {
                chars[i] -= shift;
            }
        }
        return new String(chars);
    }

    // Table for the strings used once a connector class is instantiated
    private static char[] statusKeyChars = {};
    /**
     * Multiplier used by decryptStatusString in the same way keyLong is used by decryptString.
     */
    private static long statusKeyLong = 7701940839435177258L;

    /**
     * Same scheme as decryptString over its own table. Callers use back-to-back slices from 0 to
     * 474, and the slice at 186 of length 19 appears in both version-failure messages.
     */
    private static String decryptStatusString(int offset, char delta, int length) {
        char[] ret = new char[length];
        for (int i = 0; i < length; i++) {
            ret[i] = (char) (statusKeyChars[offset + i] ^ (long) i * statusKeyLong ^ delta);
        }
        return new String(ret);
    }

    // Table for the strings used while initializing a connector
    private static char[] initKeyChars = {};
    /**
     * Subtracted from every table char after lookup.
     */
    private static int initShift = 130;
    private static boolean initUseChars = true;
    /**
     * With this flag set, the byte path runs first and the char and code paths are not reached.
     */
    private static boolean initUseBytes = true;

    /**
     * The input is read in reverse, so output char 0 comes from the last input code. Each code
     * indexes the table, with offset added on the byte path and subtracted on the others, and
     * initShift is then taken off. An encoding exception is rethrown unchecked through
     * sneakyThrow.
     */
    private static String decryptInitString(int offset, int[] codes, String chars, String bytes) {
        try {
            byte[] inBytes = bytes != null ? bytes.getBytes("") : null;
            char[] inChars = chars != null ? chars.toCharArray() : null;
            if (initUseBytes) {
                int length = inBytes.length;
                char[] ret = new char[length];
                for (int i = 0; i < length; i++) {
                    ret[i] = (char) (initKeyChars[inBytes[length - 1 - i] + offset] - initShift);
                }
                return new String(ret);
            }
            if (initUseChars) {
                int length = inChars.length;
                char[] ret = new char[length];
                for (int i = 0; i < length; i++) {
                    ret[i] = (char) (initKeyChars[inChars[length - 1 - i] - offset] - initShift);
                }
                return new String(ret);
            }
            int length = codes.length;
            char[] ret = new char[length];
            for (int i = 0; i < length; i++) {
                ret[i] = (char) (initKeyChars[codes[length - 1 - i] - offset] - initShift);
            }
            return new String(ret);
        } catch (UnsupportedEncodingException e) {
            throw ConnectorManager.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the checked exception leaves without being
        // declared; the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
