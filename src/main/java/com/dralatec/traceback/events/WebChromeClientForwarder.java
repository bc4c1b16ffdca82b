/*
 * Sits in a WebView as its WebChromeClient and sends each callback to two clients: a primary
 * client that runs first, and a wrapped client that then gets the same arguments. A failure in the
 * primary is caught and passed to ErrorLogger with two messages built by decode from one shared
 * character table, so it does not stop the wrapped client from running. Whatever the wrapped
 * client returns is what the WebView sees, and when no wrapped client was given the
 * WebChromeClient default runs instead. The primary's return values are always dropped, and
 * exceptions from the wrapped client or the default are not caught.
 */
package com.dralatec.traceback.events;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.dralatec.traceback.WebChromeClientWrapper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Final, so no subclass can change the order each override keeps: primary inside try/catch first,
 * then exactly one of the wrapped client or super.
 */
public final class WebChromeClientForwarder extends WebChromeClient implements WebChromeClientWrapper {

    /**
     * Holds every message text used by this class; decode reads slices of it by offset and length,
     * and the slices used below lie end to end from 0 up to 1013, the array's size.
     */
    private static char[] _encodedChars;
    /**
     * Multiplied by each character's position inside decode, so the same table character decodes
     * differently depending on where it sits in a slice.
     */
    private static long _decodeKey;

    private WebChromeClient primaryWebChromeClient;
    private WebChromeClient wrappedWebChromeClient;

    static {
        char[] chars = new char[1013];
        // ISO_8859_1 turns each char of the literal into one byte, and asCharBuffer then joins
        // each pair of bytes into one char in big-endian order, the ByteBuffer default; get asks
        // for all 1013 slots of the array.
        ByteBuffer.wrap(""
                .getBytes(StandardCharsets.ISO_8859_1)).asCharBuffer().get(chars, 0, 1013);
        _encodedChars = chars;
        _decodeKey = 1410778518768440709L;
    }

    /**
     * No null checks: a null wrapped client selects the superclass defaults in every callback,
     * while a null primary makes each primary call throw a NullPointerException that the catch
     * blocks log.
     */
    public WebChromeClientForwarder(WebChromeClient wrapped, WebChromeClient primary) {
        this.wrappedWebChromeClient = wrapped;
        this.primaryWebChromeClient = primary;
    }

    /**
     * Returns the client passed as wrapped, which may be null, so callers can reach the client
     * standing behind this forwarder.
     */
    @Override
    public WebChromeClient getWrappedWebChromeClient() {
        return wrappedWebChromeClient;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The primary is called first and any Exception it throws is logged, not rethrown, so the
        // wrapped client below still receives the progress update; Throwables that are not
        // Exceptions, such as Errors, still escape.
        try {
            this.primaryWebChromeClient.onProgressChanged(view, newProgress);
        } catch (Exception exception) {
            // The first message is the same slice, offset 0 length 31, in every handler, while the
            // second slice, offset 31 length 38, belongs to this callback; the final false is
            // passed on to ErrorLogger unchanged, and intern returns the canonical copy of each
            // decoded string.
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(31, '\0', 38).intern(), exception, false);
        }
        // Only one of the wrapped client or the superclass handles the event, never both.
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onProgressChanged(view, newProgress);
        } else {
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        try {
            this.primaryWebChromeClient.onReceivedTitle(view, title);
        } catch (Exception exception) {
            // This message slice starts at 69 because the previous one began at 31 and ran 38
            // characters.
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(69, '\0', 36).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onReceivedTitle(view, title);
        } else {
            super.onReceivedTitle(view, title);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        try {
            this.primaryWebChromeClient.onReceivedIcon(view, icon);
        } catch (Exception exception) {
            // Unlike most handlers, this slice is decoded with a non-zero mask, which is XORed
            // into every one of its characters.
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(105, '\u24d3', 35).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onReceivedIcon(view, icon);
        } else {
            super.onReceivedIcon(view, icon);
        }
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        try {
            this.primaryWebChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(140, '\0', 43).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
        } else {
            super.onReceivedTouchIconUrl(view, url, precomposed);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        try {
            this.primaryWebChromeClient.onShowCustomView(view, callback);
        } catch (Exception exception) {
            // Both onShowCustomView overloads log with the same message slice at offset 183, so a
            // failure reads the same whichever overload the WebView calls.
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(183, '\udbd6', 37).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onShowCustomView(view, callback);
        } else {
            super.onShowCustomView(view, callback);
        }
    }

    @Override
    @Deprecated
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        try {
            // The deprecated overload passes requestedOrientation through unchanged to both
            // clients.
            this.primaryWebChromeClient.onShowCustomView(view, requestedOrientation, callback);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(183, '\udbd6', 37).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onShowCustomView(view, requestedOrientation, callback);
        } else {
            super.onShowCustomView(view, requestedOrientation, callback);
        }
    }

    @Override
    public void onHideCustomView() {
        try {
            this.primaryWebChromeClient.onHideCustomView();
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(220, '\0', 37).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onHideCustomView();
        } else {
            super.onHideCustomView();
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        try {
            // The primary's boolean is discarded; whether a new window is created depends only on
            // the wrapped client or the default below.
            this.primaryWebChromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(257, '\0', 35).intern(), exception, false);
        }
        // The same resultMsg is handed first to the primary and then to the wrapped client or
        // default.
        return wrappedWebChromeClient != null ? wrappedWebChromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg) : super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onRequestFocus(WebView view) {
        try {
            this.primaryWebChromeClient.onRequestFocus(view);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(292, '\u7141', 35).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onRequestFocus(view);
        } else {
            super.onRequestFocus(view);
        }
    }

    @Override
    public void onCloseWindow(WebView view) {
        try {
            // The close request reaches the primary even when the wrapped client is absent, in
            // which case only the superclass default follows.
            this.primaryWebChromeClient.onCloseWindow(view);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(327, '\u1604', 34).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onCloseWindow(view);
        } else {
            super.onCloseWindow(view);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        try {
            // The primary receives the same JsResult that the wrapped client gets next, and its
            // returned boolean is ignored.
            this.primaryWebChromeClient.onJsAlert(view, url, message, result);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(361, '\0', 30).intern(), exception, false);
        }
        // A true or false here comes only from the wrapped client or the superclass, never from
        // the primary.
        return wrappedWebChromeClient != null ? wrappedWebChromeClient.onJsAlert(view, url, message, result) : super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        try {
            this.primaryWebChromeClient.onJsConfirm(view, url, message, result);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(391, '\ud2ea', 32).intern(), exception, false);
        }
        return wrappedWebChromeClient != null ? wrappedWebChromeClient.onJsConfirm(view, url, message, result) : super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        try {
            // The JsPromptResult and defaultValue go unchanged to both clients in turn.
            this.primaryWebChromeClient.onJsPrompt(view, url, message, defaultValue, result);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(423, '\0', 31).intern(), exception, false);
        }
        return wrappedWebChromeClient != null ? wrappedWebChromeClient.onJsPrompt(view, url, message, defaultValue, result) : super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        try {
            this.primaryWebChromeClient.onJsBeforeUnload(view, url, message, result);
        } catch (Exception exception) {
            // This message slice uses its own non-zero mask, like the other masked slices at 105,
            // 183, 292, 327, 391, 580, 847 and 889.
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(454, '\u1df7', 37).intern(), exception, false);
        }
        return wrappedWebChromeClient != null ? wrappedWebChromeClient.onJsBeforeUnload(view, url, message, result) : super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    @Deprecated
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        try {
            // The same QuotaUpdater object is given to both clients in turn.
            this.primaryWebChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(491, '\0', 44).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        } else {
            super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        }
    }

    @Override
    @Deprecated
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        try {
            this.primaryWebChromeClient.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(535, '\0', 45).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
        } else {
            super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        try {
            // Both clients receive the same GeolocationPermissions.Callback for this origin.
            this.primaryWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(580, '\u14b0', 55).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
        } else {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        try {
            this.primaryWebChromeClient.onGeolocationPermissionsHidePrompt();
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(635, '\0', 55).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onGeolocationPermissionsHidePrompt();
        } else {
            super.onGeolocationPermissionsHidePrompt();
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        try {
            // The PermissionRequest object is passed as is to both clients, primary first.
            this.primaryWebChromeClient.onPermissionRequest(request);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(690, '\0', 40).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onPermissionRequest(request);
        } else {
            super.onPermissionRequest(request);
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        try {
            this.primaryWebChromeClient.onPermissionRequestCanceled(request);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(730, '\0', 48).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onPermissionRequestCanceled(request);
        } else {
            super.onPermissionRequestCanceled(request);
        }
    }

    @Override
    @Deprecated
    public boolean onJsTimeout() {
        try {
            // onJsTimeout takes no arguments, so the primary can only affect this call by
            // throwing; its boolean is dropped.
            this.primaryWebChromeClient.onJsTimeout();
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(778, '\0', 32).intern(), exception, false);
        }
        return wrappedWebChromeClient != null ? wrappedWebChromeClient.onJsTimeout() : super.onJsTimeout();
    }

    @Override
    @Deprecated
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        try {
            // Both onConsoleMessage overloads log with the message slice at offset 810, length 37.
            this.primaryWebChromeClient.onConsoleMessage(message, lineNumber, sourceID);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(810, '\0', 37).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.onConsoleMessage(message, lineNumber, sourceID);
        } else {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        try {
            this.primaryWebChromeClient.onConsoleMessage(consoleMessage);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(810, '\0', 37).intern(), exception, false);
        }
        // The ConsoleMessage overload returns the wrapped client's answer, or the default when
        // none was given.
        return wrappedWebChromeClient != null ? wrappedWebChromeClient.onConsoleMessage(consoleMessage) : super.onConsoleMessage(consoleMessage);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        try {
            // The primary's Bitmap is computed and thrown away; the returned poster comes only
            // from the wrapped client or the default.
            this.primaryWebChromeClient.getDefaultVideoPoster();
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(847, '\u8dbe', 42).intern(), exception, false);
        }
        return wrappedWebChromeClient != null ? wrappedWebChromeClient.getDefaultVideoPoster() : super.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        try {
            // As with the poster, the primary's View is discarded and only the wrapped client or
            // default supplies the returned view.
            this.primaryWebChromeClient.getVideoLoadingProgressView();
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(889, '\u6a4c', 48).intern(), exception, false);
        }
        return wrappedWebChromeClient != null ? wrappedWebChromeClient.getVideoLoadingProgressView() : super.getVideoLoadingProgressView();
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        try {
            // Both clients get the same ValueCallback for the visited history.
            this.primaryWebChromeClient.getVisitedHistory(callback);
        } catch (Exception exception) {
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(937, '\0', 38).intern(), exception, false);
        }
        if (wrappedWebChromeClient != null) {
            wrappedWebChromeClient.getVisitedHistory(callback);
        } else {
            super.getVisitedHistory(callback);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        try {
            // The same filePathCallback goes to both clients, and the returned boolean comes from
            // the wrapped client or the default.
            this.primaryWebChromeClient.onShowFileChooser(view, filePathCallback, fileChooserParams);
        } catch (Exception exception) {
            // This slice, offset 975 length 38, ends at 1013, the last character of the table.
            ErrorLogger.logError(decode(0, '\uf02f', 31).intern(), decode(975, '\0', 38).intern(), exception, false);
        }
        return wrappedWebChromeClient != null ? wrappedWebChromeClient.onShowFileChooser(view, filePathCallback, fileChooserParams) : super.onShowFileChooser(view, filePathCallback, fileChooserParams);
    }

    // Decodes a slice of the encoded character table using the index, the key and the given mask.
    private static String decode(int offset, char mask, int length) {
        // The output has exactly length characters; offset plus length must not exceed 1013, or
        // reading the table throws ArrayIndexOutOfBoundsException.
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // Multiplication binds tighter than XOR, so this is table char XOR (index times key)
            // XOR mask, computed as a long and cut to its low 16 bits by the cast; at index 0 the
            // product is 0, so with mask '\0' the first output char equals the table char
            // unchanged.
            chars[index] = (char) (_encodedChars[offset + index] ^ index * _decodeKey ^ mask);
        }
        return new String(chars);
    }
}
