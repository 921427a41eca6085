/*
 * Builds the server URL of an author's avatar, asking for a square size equal to 48 dp in pixels.
 */
package com.veltevio.spirit.helper;

import android.content.Context;
import android.net.Uri;

import com.veltevio.spirit.agreement.ServerUrls;

/**
 * 作者头像地址：服务器基址 + /avatar/作者id，size 为 48dp 换算的像素
 */
public class AvatarUrls {

    private static final int AVATAR_SIZE_DP = 48;

    public static String buildUrl(Context context, String authorId) {
        // 48 dp times density, rounded: 48 px at density 1, 126 px at 2.625, and 144 px at 3.
        int size = Math.round(AVATAR_SIZE_DP * context.getResources().getDisplayMetrics().density);
        // Uri.encode escapes slashes and other reserved characters, so the id stays a single path
        // segment. A null id is encoded as if it were empty.
        return ServerUrls.url("/avatar/" + Uri.encode(authorId == null ? "" : authorId) + "?size=" + size);
    }
}
