package com.veltevio.spirit.binding;

import android.view.View;

import butterknife.internal.Utils;

/**
 * View lookups of the hand-written _ViewBinding classes, over ButterKnife's own helpers. The
 * required forms throw IllegalStateException naming the field or method ("who") when the view is
 * missing or of another type; the optional forms (find, findView, findViewAsType) give null for a
 * missing view.
 */
public final class ViewFinder {

    private ViewFinder() {
    }

    public static View findRequiredView(View source, int id, String who) {
        return Utils.findRequiredView(source, id, who);
    }

    public static <T> T findRequiredViewAsType(View source, int id, String who, Class<T> cls) {
        return Utils.findRequiredViewAsType(source, id, who, cls);
    }

    public static <T> T castView(View view, int id, String who, Class<T> cls) {
        return Utils.castView(view, id, who, cls);
    }

    public static View findView(View source, int id, String who) {
        return source.findViewById(id);
    }

    public static <T> T findViewAsType(View source, int id, String who, Class<T> cls) {
        return Utils.findOptionalViewAsType(source, id, who, cls);
    }

    public static <T> T find(View source, int id, String who, Class<T> cls) {
        return findViewAsType(source, id, who, cls);
    }
}
