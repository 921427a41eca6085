package com.veltevio.spirit.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.Dialogs;

/**
 * A float dialog with its config. Subclasses were written against two sets of names for the same
 * things; both are kept: decorView is rootView, windowParams is layoutParams, dialogHelper is
 * dialog (dismiss() closes the window).
 */
public abstract class BaseDialog<T> extends BaseFloatView {

    protected T config;
    protected final View decorView;
    protected final WindowManager.LayoutParams windowParams;
    protected final Handle dialog;
    protected final Handle dialogHelper;

    public BaseDialog(Context context) {
        this(context, null);
    }

    public BaseDialog(Context context, T config) {
        super(context);
        this.config = config;
        this.decorView = rootView;
        this.windowParams = layoutParams;
        this.dialog = new Handle();
        this.dialogHelper = dialog;
    }

    /**
     * A config built on Dialogs.Builder decides whether back and outside touches cancel.
     */
    @Override
    protected boolean isCancelable() {
        return !(config instanceof Dialogs.Builder) || ((Dialogs.Builder) config).cancelable;
    }

    public class Handle {
        public void dismiss() {
            close();
        }
    }
}
