/*
 * Holds the settings that float dialogs are built from: Builder carries only the cancelable flag,
 * and its three subclasses add the fields of a two-button dialog, a loading dialog and a web
 * window. Callers fill public fields or call chained setters. DialogConfig's getters then settle
 * which of several aliased fields supplies each slot's text and listener, taking the first one
 * that is set.
 */
package com.veltevio.spirit.window;

import android.text.TextUtils;
import android.view.View;

/**
 * 浮窗弹框的配置。Builder 是共同的基类，FloatViewCreator 按 tag 把它转成对应的子类：
 * DialogConfig（两按钮弹框），ProgressDialogBuilder（加载框），WebViewConfig（网页浮窗）。
 */
public class Dialogs {

    public static class Builder {
        // 返回键（以及点外面）能否关闭
        public boolean cancelable = true;

        /**
         * Returns this so that callers can chain it with the other settings in one expression.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
    }

    /**
     * Two-button dialog. Callers fill it under several names; the get* methods pick the text and
     * listener of each slot: left = cancel = negative, right = go = positive.
     */
    public static class DialogConfig extends Builder {
        // 重要弹框不会被 hide() 收起
        public boolean important;
        public String title;
        public CharSequence content;
        public String message;
        public boolean cancelableOutside = true;
        // 点按钮时先关掉弹框
        public boolean dismissOnClick = true;
        public boolean singleButton;

        public String leftText;
        public String leftButtonText;
        public String cancelText;
        public String rightText;
        public String rightButtonText;
        public String goText;

        public View.OnClickListener leftListener;
        public View.OnClickListener cancelListener;
        public View.OnClickListener rightListener;
        public View.OnClickListener rightClickListener;
        public View.OnClickListener goListener;

        // 右按钮确认后回调
        public OnConfirmListener listener;
        // 弹框关闭时回调（DialogQueue 用它接下一个）
        public PopupListener popupListener;
        public PopupListener dismissListener;

        /**
         * Content is used when it is non-empty; a null or empty content falls back to message,
         * which may itself be null. For example, content "" and message "Hi" gives "Hi".
         */
        public CharSequence getContentText() {
            return !TextUtils.isEmpty(content) ? content : message;
        }

        /**
         * Argument order sets the priority: leftText, then leftButtonText, then cancelText. The
         * result is null when all three are null or empty.
         */
        public String getLeftText() {
            return firstNonEmpty(leftText, leftButtonText, cancelText);
        }

        public String getRightText() {
            return firstNonEmpty(rightText, rightButtonText, goText);
        }

        public View.OnClickListener getLeftListener() {
            return leftListener != null ? leftListener : cancelListener;
        }

        /**
         * Unlike the texts, listeners are skipped only when null, so rightListener wins over
         * rightClickListener and goListener whenever it is set.
         */
        public View.OnClickListener getRightListener() {
            if (rightListener != null) {
                return rightListener;
            }
            return rightClickListener != null ? rightClickListener : goListener;
        }

        /**
         * Scans in argument order and returns the first string that is neither null nor empty. For
         * example, (null, "", "OK") gives "OK"; no arguments, or all of them empty, gives null.
         */
        protected static String firstNonEmpty(String... texts) {
            for (String text : texts) {
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            }
            return null;
        }

        public interface PopupListener {
            void onDismiss();
        }

        public interface OnConfirmListener {
            void onConfirm();
        }
    }

    public static class ProgressDialogBuilder extends Builder {
        public String message;

        /**
         * Overridden only to narrow the return type, so setCancelable(false).setMessage(...) still
         * compiles as a chain.
         */
        @Override
        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            super.setCancelable(cancelable);
            return this;
        }

        public ProgressDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }
    }

    /**
     * Float web window: the page, its title, whether a cancel is reported, and who hears the close.
     */
    public static class WebViewConfig extends Builder {
        public String url;
        public String title;
        public boolean reportOnClose;
        private DialogConfig.PopupListener listener;

        public DialogConfig.PopupListener getListener() {
            return listener;
        }

        /**
         * Returns this so the close listener can be set in the same chain that fills url and
         * title.
         */
        public WebViewConfig setListener(DialogConfig.PopupListener listener) {
            this.listener = listener;
            return this;
        }
    }
}
