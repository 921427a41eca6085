package com.veltevio.spirit.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alnoVo.View.WXPayEmptyActivity;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.web.client.FileChooserCallback;

import java.io.File;

/**
 * WebView with the app's settings: JS and DOM storage on, other-app links (weixin://, tel: ...)
 * handed to the system, and a file chooser for page file inputs.
 */
public class SpiritWebView extends WebView {

    private static final String TAG = "SpiritWebView";

    private boolean fileChooserEnabled;
    private FileChooserCallback fileChooserCallback;
    private ValueCallback<Uri[]> pendingFileCallback;

    @SuppressLint("SetJavaScriptEnabled")
    public SpiritWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);
    }

    public boolean canGoBackInHistory() {
        return canGoBack();
    }

    public void goBackInHistory() {
        if (canGoBack()) {
            goBack();
        }
    }

    /**
     * True when the url is another app's (not http, https, about, data, file or javascript) and
     * was handed to the system; an app that is not installed leaves it to the page (false).
     */
    public boolean handleUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase();
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("about")
                || scheme.equals("data") || scheme.equals("file") || scheme.equals("javascript")) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (scheme.equals("weixin") && intent.resolveActivity(getContext().getPackageManager()) != null) {
            // WeChat pay: the hand-off screen pauses the script while WeChat is in front
            intent = new Intent(getContext(), WXPayEmptyActivity.class).putExtra("WX_PAY_PARAMS", url);
        }
        if (!(getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.log(TAG, "no app for " + scheme);
            return false;
        }
    }

    public void setFileChooserListener(boolean enabled, FileChooserCallback callback) {
        this.fileChooserEnabled = enabled;
        this.fileChooserCallback = callback;
    }

    /**
     * From the chrome client: keeps the page's callback and asks the listener for a file. False
     * (the page gets nothing) when the chooser is off.
     */
    public boolean openFileChooser(ValueCallback<Uri[]> filePathCallback, String acceptType) {
        if (!fileChooserEnabled || fileChooserCallback == null) {
            return false;
        }
        if (pendingFileCallback != null) {
            pendingFileCallback.onReceiveValue(null);
        }
        pendingFileCallback = filePathCallback;
        fileChooserCallback.onOpenFileChooser(acceptType);
        return true;
    }

    /**
     * Gives the picked file to the page, or nothing when the pick failed.
     */
    public void onFileChooserResult(boolean success, String path) {
        if (pendingFileCallback == null) {
            return;
        }
        Uri[] result = null;
        if (success && !TextUtils.isEmpty(path)) {
            result = new Uri[]{Uri.fromFile(new File(path))};
        }
        pendingFileCallback.onReceiveValue(result);
        pendingFileCallback = null;
    }
}
