/*
 * Hands out one of six default icons, as a Drawable or as a resource id, in random order. The two
 * lists are filled on first use, and a shared lastIndex keeps the same slot from coming up twice
 * in a row. The default avatar and the default icon are one drawable.
 */
package com.veltevio.spirit.taskutil;

import android.graphics.drawable.Drawable;

import com.veltevio.spirit.R;
import com.veltevio.spirit.util.AppContext;

import java.util.ArrayList;
import java.util.Random;

public class DefaultIconPicker {
    /**
     * Filled on first use by loadDrawables() and reused after that.
     */
    private static ArrayList<Drawable> drawables;
    private static ArrayList<Integer> iconResIds;

    /**
     * Shared by nextDrawable() and nextIconResId(), so a pick by either method blocks that slot
     * for the next pick by the other.
     */
    private static int lastIndex;

    public static Drawable nextDrawable() {
        loadDrawables();
        // A new Random seeded with the current time is made on every call. If it draws the last
        // index, the next slot is used, wrapping to 0 at the end. For example, with lastIndex 5 a
        // draw of 5 becomes 6 and then 0. It starts as 0, so slot 0 is skipped on the very first
        // call.
        int index = new Random(System.currentTimeMillis()).nextInt(drawables.size());
        if (index == lastIndex) {
            index = index + 1;
            if (index >= drawables.size()) {
                index = 0;
            }
        }
        lastIndex = index;
        return drawables.get(lastIndex);
    }

    public static int nextIconResId() {
        loadIconResIds();
        // Uses the same draw and skip rule as nextDrawable(), over the resource id list.
        int index = new Random(System.currentTimeMillis()).nextInt(iconResIds.size());
        if (index == lastIndex) {
            index = index + 1;
            if (index >= iconResIds.size()) {
                index = 0;
            }
        }
        lastIndex = index;
        return iconResIds.get(lastIndex);
    }

    /**
     * 未登录或头像加载失败时显示的默认头像
     */
    public static Drawable getDefaultAvatar() {
        return AppContext.getInstance().getResources().getDrawable(R.drawable.icon_default_user_avatar);
    }

    /**
     * 主界面头像位置的默认图，与默认头像相同
     */
    public static Drawable getDefaultIcon() {
        return getDefaultAvatar();
    }

    private static void loadDrawables() {
        if (drawables == null) {
            drawables = new ArrayList<>();
        }
        // Any size below six, including the empty list on first use, refills all six, so later
        // calls see exactly six entries.
        if (drawables.size() < 6) {
            drawables.clear();
            drawables.add(AppContext.getInstance().getResources().getDrawable(R.drawable.common_icon_default_1));
            drawables.add(AppContext.getInstance().getResources().getDrawable(R.drawable.common_icon_default_2));
            drawables.add(AppContext.getInstance().getResources().getDrawable(R.drawable.common_icon_default_3));
            drawables.add(AppContext.getInstance().getResources().getDrawable(R.drawable.common_icon_default_4));
            drawables.add(AppContext.getInstance().getResources().getDrawable(R.drawable.common_icon_default_5));
            drawables.add(AppContext.getInstance().getResources().getDrawable(R.drawable.common_icon_default_6));
        }
    }

    private static void loadIconResIds() {
        if (iconResIds == null) {
            iconResIds = new ArrayList<>();
        }
        if (iconResIds.size() < 6) {
            iconResIds.clear();
            iconResIds.add(R.drawable.common_icon_default_1);
            iconResIds.add(R.drawable.common_icon_default_2);
            iconResIds.add(R.drawable.common_icon_default_3);
            iconResIds.add(R.drawable.common_icon_default_4);
            iconResIds.add(R.drawable.common_icon_default_5);
            iconResIds.add(R.drawable.common_icon_default_6);
        }
    }
}
