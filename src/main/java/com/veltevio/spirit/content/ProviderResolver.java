/*
 * Looks up the provider behind a Uri through a short-lived ContentProviderClient and returns the
 * provider object itself, not the client.
 */
package com.veltevio.spirit.content;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;

import com.veltevio.spirit.provider.ForwardingProvider;

/**
 * 找到 Uri 授权对应的本进程内的 ContentProvider 对象。
 */
public class ProviderResolver {

    /**
     * @throws IllegalArgumentException 没有这个授权的本地 provider，或它又是转发 provider（会转成死循环）
     */
    public static ContentProvider acquire(Context context, Uri uri) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
        if (client == null) {
            throw new IllegalArgumentException("no provider for " + uri);
        }
        try {
            // getLocalContentProvider is non-null only when the provider runs in the caller's
            // process, and the returned object is the provider instance itself, so the reference
            // outlives the client.
            ContentProvider provider = client.getLocalContentProvider();
            if (provider == null) {
                throw new IllegalArgumentException("provider for " + uri + " is not in this process");
            }
            if (provider instanceof ForwardingProvider) {
                throw new IllegalArgumentException("forwarding loop for " + uri);
            }
            return provider;
        } finally {
            // Closing in finally releases the client on every path, including the three exceptions
            // thrown above.
            client.close();
        }
    }
}
