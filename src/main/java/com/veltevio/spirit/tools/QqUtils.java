/*
 * Opens QQ screens through URI schemes. Each public opener rejects null or empty input, trims the
 * id and URI-encodes it into the scheme URI. It then starts an ACTION_VIEW intent and returns
 * whether the start went through.
 */
package com.veltevio.spirit.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.util.PackageUtils;

/**
 * 通过 QQ 的 scheme 打开聊天和加群
 */
public class QqUtils {

    private static final String[] QQ_PACKAGES = {"com.tencent.mobileqq", "com.tencent.tim", "com.tencent.qqlite"};

    /**
     * True as soon as any of the three listed packages is installed.
     */
    public static boolean isQqInstalled(Context context) {
        for (String pkg : QQ_PACKAGES) {
            if (PackageUtils.isInstalled(context, pkg)) {
                return true;
            }
        }
        return false;
    }

    public static boolean chatWithQq(Context context, String qq) {
        if (TextUtils.isEmpty(qq)) {
            return false;
        }
        return open(context, "mqqwpa://im/chat?chat_type=wpa&uin=" + Uri.encode(qq.trim()));
    }

    public static boolean joinQqGroup(Context context, String group) {
        if (TextUtils.isEmpty(group)) {
            return false;
        }
        return open(context, "mqqapi://card/show_pslcard?src_type=internal&version=1&card_type=group&source=qrcode&uin="
                + Uri.encode(group.trim()));
    }

    private static boolean open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Needed because the context may be a non-activity one, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.log("QqUtils", "open " + uri + " failed: " + e);
            return false;
        }
    }
}
