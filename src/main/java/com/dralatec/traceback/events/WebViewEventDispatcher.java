/*
 * getInstance keeps at most one dispatcher per web view in a static map and attaches it before
 * handing it out, so all callers for a web view share one listener list. attach puts its own
 * clients in front of the web view's previous ones: URL checks run first and may consume a load,
 * while page finishes and console messages reach the listeners alongside the old handling. Each
 * dispatch iterates a copy of the listener list taken under the lock, so callbacks run without
 * holding it.
 */
package com.dralatec.traceback.events;

import android.graphics.Bitmap;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hooks one web view: URL loads, custom URLs of the given scheme, page updates and JS console
 * messages go to the registered {@link WebViewListener}s. One instance per web view.
 */
final class WebViewEventDispatcher {
    // Log tag. Its value is a hidden string that is not part of this code.
    static String logTag;

    /**
     * Read and written only inside the synchronized getInstance, which guards it across threads.
     */
    private static Map<WebView, WebViewEventDispatcher> instances = new WeakHashMap<WebView, WebViewEventDispatcher>();

    private WebView webView;
    private String customScheme;
    private boolean reportErrors;
    private boolean attached;
    private WebChromeClientForwarder clientWrapper;
    private List<WebViewListener> listeners = new ArrayList<WebViewListener>();

    private WebViewEventDispatcher(WebView webView, String customScheme, boolean reportErrors) {
        this.webView = webView;
        this.customScheme = customScheme;
        this.reportErrors = reportErrors;
    }

    /**
     * customScheme and reportErrors count only on the first call for a web view; later calls get
     * the existing dispatcher with its first settings. attach runs under the class lock before the
     * return, so any returned dispatcher is already hooked.
     */
    static synchronized WebViewEventDispatcher getInstance(WebView webView, String customScheme, boolean reportErrors) {
        WebViewEventDispatcher dispatcher = instances.get(webView);
        if (dispatcher == null) {
            dispatcher = new WebViewEventDispatcher(webView, customScheme, reportErrors);
            instances.put(webView, dispatcher);
            dispatcher.attach();
        }
        return dispatcher;
    }

    final WebView getWebView() {
        return webView;
    }

    /**
     * Set by attach, so it is non-null for any dispatcher that getInstance returned.
     */
    final WebChromeClientForwarder getClientWrapper() {
        return clientWrapper;
    }

    final synchronized void addListener(WebViewListener listener) {
        listeners.add(listener);
    }

    final synchronized void removeListener(WebViewListener listener) {
        listeners.remove(listener);
    }

    final boolean isAttached() {
        return attached;
    }

    /**
     * A copy lets a listener add or remove listeners during a dispatch without changing the list
     * being iterated.
     */
    private synchronized List<WebViewListener> snapshot() {
        return new ArrayList<WebViewListener>(listeners);
    }

    // Puts a forwarding web view client and web chrome client in front of the ones the web view had
    private void attach() {
        // Read before the replacement so the new client can still delegate to it.
        final WebViewClient originalClient = webView.getWebViewClient();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (onUrl(view, request.getUrl().toString(), request.isForMainFrame())) {
                    return true;
                }
                return originalClient.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (onUrl(view, url, true)) {
                    return true;
                }
                return originalClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                originalClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The old client sees the finish first; listeners then get onPageUpdate.
                originalClient.onPageFinished(view, url);
                for (WebViewListener listener : snapshot()) {
                    listener.onPageUpdate(view);
                }
            }
        });
        clientWrapper = new WebChromeClientForwarder(webView.getWebChromeClient(), new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                for (WebViewListener listener : snapshot()) {
                    listener.onJsMessage(webView, consoleMessage.message());
                }
                return false;
            }
        });
        webView.setWebChromeClient(clientWrapper);
        attached = true;
    }

    // A URL of the custom scheme is a message from the injected script and is not loaded
    private boolean onUrl(WebView view, String url, boolean isMainFrame) {
        try {
            // With customScheme "app:" and url "app:ready", every listener gets param "ready" and
            // true is returned, so the old client is not asked and the web view does not load it.
            // A null scheme turns this branch off.
            if (customScheme != null && url.startsWith(customScheme)) {
                for (WebViewListener listener : snapshot()) {
                    listener.onCustomUrl(view, url, url.substring(customScheme.length()));
                }
                return true;
            }
            for (WebViewListener listener : snapshot()) {
                listener.onUrlLoading(view, url, isMainFrame);
            }
        } catch (Throwable t) {
            ErrorLogger.logWithLineNumber(logTag, url, t, false, reportErrors);
        }
        return false;
    }
}
