package com.veltevio.spirit.webview;

/**
 * Callback types of the app's web views.
 */
public final class WebViewHolder {

    private WebViewHolder() {
    }

    /**
     * Told by the JS bridge when the page sets the view's title.
     */
    public interface WebViewCallback {
        void notifyWebViewSetTitle(String title);
    }
}
