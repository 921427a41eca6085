/*
 * Puts plain text on the system clipboard, and the second overload then shows a toast only when
 * the copy happened.
 */
package com.veltevio.spirit.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {

    public static boolean copy(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service or null text gives false and leaves the clipboard unchanged;
        // an empty string is still copied.
        if (cm == null || text == null) {
            return false;
        }
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        return true;
    }

    /**
     * 复制成功后提示 toast，longDuration 为 true 时长提示
     */
    public static boolean copy(Context context, String text, String toast, boolean longDuration) {
        boolean copied = copy(context, text);
        if (copied) {
            ToastUtils.show(context, toast, longDuration);
        }
        return copied;
    }
}
