/*
 * Static helpers build and show activity dialogs after picking a host context with resolveContext.
 * The order is the given activity if it is not finishing, then the top activity, then an
 * application context, which puts the window in overlay mode. show() hops to the main thread when
 * called elsewhere, while the loading dialog must already be on it. The singleton instance only
 * exposes the FloatViewManager controller.
 */
package com.veltevio.spirit.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.module.common.view.activity.ApkUpdateActivity;
import com.veltevio.spirit.proto.UpdateProto;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.window.FloatViewManager;
import com.veltevio.user.model.UserManager;

/**
 * Shows the activity dialogs (confirm, loading, login, update) and hands out the float-window
 * controller. A dialog goes over the given activity, else over the top activity, else in an
 * overlay window.
 */
public class DialogManager {

    private static final String TAG = "DialogManager";

    private static DialogManager instance;

    /**
     * A single handler on the main looper, shared by every show() call that arrives from a
     * background thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public FloatViewManager.Controller getController() {
        return FloatViewManager.getInstance().getController();
    }

    public static void show(final Context context, final ConfirmDialog confirmDialog) {
        if (confirmDialog == null) {
            return;
        }
        // Off the main thread, the same call is re-posted to the main looper and this invocation
        // returns. The dialog then appears later, not before show() returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(context, confirmDialog);
                }
            });
            return;
        }
        Context host = resolveContext(context);
        if (host == null) {
            Logger.warn(TAG, "no context for the confirm dialog");
            return;
        }
        // create() runs on every show, so showing the same ConfirmDialog twice yields two separate
        // dialogs.
        confirmDialog.create(host).show();
    }

    public static void show(ConfirmDialog confirmDialog) {
        show(null, confirmDialog);
    }

    public static void showConfirmDialog(Context context, ConfirmDialog confirmDialog) {
        show(context, confirmDialog);
    }

    /**
     * Shows a loading dialog with the message (a default text when empty) and gives it for a
     * later dismiss(). Main thread only.
     */
    public static Dialog showLoadingDialog(Context context, boolean cancelable, String message,
                                           DialogInterface.OnCancelListener cancelListener) {
        // Returns null only when no context at all can be resolved. Callers must handle that case
        // before calling dismiss().
        Context host = resolveContext(context);
        if (host == null) {
            return null;
        }
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_common_loading);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // An application context has no window token, so the loading window needs the overlay
            // type.
            if (!(host instanceof Activity)) {
                window.setType(overlayType());
            }
        }
        ((TextView) dialog.findViewById(R.id.dialog_loading_text)).setText(
                TextUtils.isEmpty(message) ? host.getString(R.string.dialog_loading) : message);
        dialog.setCancelable(cancelable);
        // Outside touches never cancel a loading dialog. Only the back key does, and only when
        // cancelable is true, which then invokes cancelListener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    public static Dialog showLoading(Activity activity) {
        return showLoadingDialog(activity, false, null, null);
    }

    /**
     * A confirm dialog that opens the login screen; DialogQueue can show it in turn.
     */
    public static ConfirmDialog createLoginDialog(Context context) {
        // The strings come from the application context so the dialog text does not depend on the
        // activity passed in. A null context falls back to AppContext.
        final Context appContext = context != null ? context.getApplicationContext() : AppContext.getContext();
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setTitle(appContext.getString(R.string.dialog_login_title));
        dialog.setContent(appContext.getString(R.string.dialog_login_content));
        dialog.setPositiveText(appContext.getString(R.string.dialog_login_go));
        dialog.setNegativeText(appContext.getString(R.string.dialog_button_cancel));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(Dialog dialog, Context context) {
                // The dialog is closed first, and login is started with the context that create()
                // received, which is the resolved host rather than appContext.
                dialog.dismiss();
                UserManager.getInstance().login(context, null);
            }

            @Override
            public void onCancel(Dialog dialog, Context context) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public static void showLoginDialog(Context context) {
        show(context, createLoginDialog(context));
    }

    /**
     * Hands the update to ApkUpdateActivity and starts it; the activity asks the user.
     */
    public static void showUpdate(UpdateProto.UpdateInfo updateInfo) {
        if (updateInfo == null) {
            return;
        }
        // The update info travels through a static field of ApkUpdateActivity, so it is set before
        // the activity is started and the activity reads it from there.
        ApkUpdateActivity.updateInfo = updateInfo;
        Context host = resolveContext(null);
        if (host == null) {
            return;
        }
        Intent intent = new Intent(host, ApkUpdateActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(host instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        host.startActivity(intent);
    }

    private static Context resolveContext(Context context) {
        // An activity that is finishing is skipped and falls through to the top activity, so the
        // dialog does not attach to a window that is going away.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            return context;
        }
        Activity top = DialogHost.getInstance().getTopActivityRef().get();
        if (top != null) {
            return top;
        }
        // The last resort is an application context. For example, showing with a null context and
        // no live top activity uses AppContext.getContext(), and the dialog goes in an overlay
        // window.
        return context != null ? context.getApplicationContext() : AppContext.getContext();
    }

    /**
     * TYPE_APPLICATION_OVERLAY is required from Android O, and TYPE_PHONE is used on older
     * releases.
     */
    private static int overlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }
}
