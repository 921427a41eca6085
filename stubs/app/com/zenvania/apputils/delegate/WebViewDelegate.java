/*
 * Stand-in for the closed script engine (com.zenvania.apputils.delegate): called for every WebView
 * the engine creates for a script's UI, so the app can set it up.
 */
package com.zenvania.apputils.delegate;

import android.webkit.WebView;

public interface WebViewDelegate {

    void onWebViewCreate(WebView webView);
}
