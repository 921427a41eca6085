package com.veltevio.spirit.web.client;

/**
 * Asked to let the user pick a file for a page's file input; the answer goes back through
 * SpiritWebView.onFileChooserResult.
 */
public interface FileChooserCallback {
    void onOpenFileChooser(String acceptType);
}
