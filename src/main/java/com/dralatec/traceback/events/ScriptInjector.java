/*
 * Holds a script and runs it in a given WebView only when a script is set and that view has
 * JavaScript enabled.
 */
package com.dralatec.traceback.events;

import android.webkit.WebView;

/**
 * Injects the tracking script into ad web views.
 */
final class ScriptInjector {
    private String webViewContent;
    private String webViewInterfaceName;

    ScriptInjector(String webViewContent, String webViewInterfaceName) {
        this.webViewContent = webViewContent;
        this.webViewInterfaceName = webViewInterfaceName;
    }

    final void injectScript(WebView webView) {
        if (webViewContent != null && webView.getSettings().getJavaScriptEnabled()) {
            // The null callback means the script's result is discarded.
            webView.evaluateJavascript(webViewContent, null);
        }
    }
}
