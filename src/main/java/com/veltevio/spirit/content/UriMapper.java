/*
 * Rewrites forwarding Uris into real ones by moving the first path segment into the authority;
 * every other Uri, and null, is returned unchanged.
 */
package com.veltevio.spirit.content;

import android.net.Uri;

import com.veltevio.spirit.util.AppContext;

import java.util.List;

/**
 * 转发 Uri 与真实 Uri 的对应：content://<转发授权>/<真实授权>/<路径> 对应 content://<真实授权>/<路径>，
 * 查询参数和片段原样保留。转发授权是 "<包名>.forward"（清单里 ForwardingProvider 的 authorities）。
 */
public class UriMapper {

    public static final String AUTHORITY_SUFFIX = ".forward";

    public static String getProxyAuthority() {
        return AppContext.getPackageName() + AUTHORITY_SUFFIX;
    }

    /**
     * 转发 Uri 换成真实 Uri；不是转发 Uri 时原样返回
     */
    public static Uri map(Uri uri) {
        if (uri == null || !getProxyAuthority().equals(uri.getAuthority())) {
            return uri;
        }
        List<String> segments = uri.getPathSegments();
        // A forwarding Uri with no path names no target authority, so it is returned as is.
        if (segments.isEmpty()) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon().authority(segments.get(0)).path(null);
        for (int i = 1; i < segments.size(); i++) {
            builder.appendPath(segments.get(i));
        }
        return builder.build();
    }
}
