package com.veltevio.spirit.web.client;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.veltevio.spirit.webview.SpiritWebView;

/**
 * Chrome client of the app's web views: a page's file input goes to the SpiritWebView's file
 * chooser listener.
 */
public class BaseChromeClient extends WebChromeClient {

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (!(webView instanceof SpiritWebView)) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
        // Stays empty when the params or their accept types are null, so the view always receives
        // a non-null string.
        String acceptType = "";
        if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null) {
            acceptType = TextUtils.join(",", fileChooserParams.getAcceptTypes());
        }
        return ((SpiritWebView) webView).openFileChooser(filePathCallback, acceptType);
    }
}
