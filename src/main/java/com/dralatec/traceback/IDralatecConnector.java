package com.dralatec.traceback;

import android.content.Context;

/**
 * A connector that works through the agent: it loads its JS and remote config and keeps its ad
 * listeners.
 */
public interface IDralatecConnector extends IConnector {

    /** @return the application context */
    Context getContext();

    IAgent getAgent();

    void addAdListener(ConnectorAdListener adListener);

    /** Loads the JS injected into ad web views. */
    void loadWebViewJs(String currentVersion, String platform, String webViewId);

    /** Loads the utils JS and builds the context that runs its functions. */
    void loadUtilsJs(String currentVersion, String platform, String webViewId);

    /** Loads the connector's remote config. */
    void loadRemoteConfig(String currentVersion, String platform, String webViewId);

    String getFullSdkVersion();
}
