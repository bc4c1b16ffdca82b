package com.dralatec.traceback.events;

import android.webkit.WebView;

/**
 * Receives what a {@link WebViewEventDispatcher} intercepts in its web view.
 */
interface WebViewListener {
    void onCustomUrl(WebView webView, String url, String param);

    void onUrlLoading(WebView webView, String url, boolean isMainFrame);

    void onPageUpdate(WebView webView);

    void onJsMessage(WebView webView, String message);
}
