package com.veltevio.spirit.web.title;

import com.veltevio.spirit.webview.WebViewHolder;

/**
 * A web view host that takes the title the page sets; the same type as WebViewCallback, so a
 * host can be handed to the JS bridge.
 */
public interface TitleCallback extends WebViewHolder.WebViewCallback {
}
