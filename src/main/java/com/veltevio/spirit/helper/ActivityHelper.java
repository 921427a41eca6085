/*
 * Soft-keyboard helpers for activities. hide, hideKeyboard and onBackPressed only call
 * hideSoftInput, which closes the keyboard for the window of the focused view, or of the decor
 * view when nothing has focus. isSoftInputShown asks the window insets on Android 11 and later,
 * and InputMethodManager otherwise. A null activity or window makes the methods return quietly or
 * give false.
 */
package com.veltevio.spirit.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘相关
 */
public class ActivityHelper {

    /**
     * 收起当前焦点（没有焦点时用 decor view）对应窗口的软键盘
     */
    public static void hideSoftInput(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Every view in a window carries the same window token, so the decor view works when
            // no view has focus.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 hide the keyboard however it was opened, not only when it was shown
            // implicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hide(Activity activity) {
        hideSoftInput(activity);
    }

    public static void hideKeyboard(Activity activity) {
        hideSoftInput(activity);
    }

    /**
     * 返回前先收起键盘，避免盖在上一个页面上
     */
    public static void onBackPressed(Activity activity) {
        hideSoftInput(activity);
    }

    /**
     * 11 起看窗口的输入法 inset，之前看该输入框是否是输入法当前的目标
     */
    public static boolean isSoftInputShown(Activity activity, View input) {
        if (activity == null || input == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activity.getWindow() != null) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                // This path reports whether the keyboard is visible for the window. The input view
                // only serves the null check here.
                return insets.isVisible(WindowInsets.Type.ime());
            }
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Used before Android 11 or when insets are not yet available. It is true only if input
        // has focus and is the keyboard's active target, which reflects input focus rather than
        // whether the keyboard is on screen.
        return imm != null && input.hasFocus() && imm.isActive(input);
    }
}
