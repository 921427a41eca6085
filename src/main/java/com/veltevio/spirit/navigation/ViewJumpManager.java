/*
 * Static helpers that build intents or router requests to open the app's screens, passing the
 * extras each screen reads. Methods given an Activity or Context start from it; the others start
 * from the application context with FLAG_ACTIVITY_NEW_TASK. openBuyPage and openTaskList check the
 * login state first. The buy page logs in, waits for a state change, fetches script info and then
 * routes, while the task list shows a login dialog instead. The jumpTo methods only forward to the
 * open methods.
 */
package com.veltevio.spirit.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevio.spirit.R;
import com.veltevio.spirit.base.ResultCallback;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.module.account.view.activity.GPRegisterActivity;
import com.veltevio.spirit.module.account.view.activity.ModifyPasswordActivity;
import com.veltevio.spirit.module.account.view.activity.PhoneRegister_ForgetPassword_Activity;
import com.veltevio.spirit.module.account.view.activity.SetPasswordActivity;
import com.veltevio.spirit.module.common.view.activity.SimpleWebViewActivity;
import com.veltevio.spirit.module.script.view.activity.MainActivity;
import com.veltevio.spirit.module.setting.view.activity.FeedbackActivity;
import com.veltevio.spirit.module.setting.view.activity.ScriptFontActivity;
import com.veltevio.spirit.module.setting.view.activity.ScriptLogActivity;
import com.veltevio.spirit.module.task.view.activity.TaskListActivity;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.router.Navigator;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.spirit.dialog.DialogHost;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.StringUtils;
import com.veltevio.user.model.LogoutCallback;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.UserSession;
import com.veltevio.user.model.UserStateListener;

/**
 * 页面跳转管理类
 */

public class ViewJumpManager {

    public static void openPhoneRegister(Activity activity, int type) {
        Intent intent = new Intent(activity, PhoneRegister_ForgetPassword_Activity.class);
        // The type goes through unchecked under PHONE_REGISTER_FORGET_PASSWORD_TYPE for the target
        // activity to read.
        intent.putExtra("PHONE_REGISTER_FORGET_PASSWORD_TYPE", type);
        activity.startActivity(intent);
    }

    public static void openGpRegister(Activity activity) {
        Intent intent = new Intent(activity, GPRegisterActivity.class);
        activity.startActivity(intent);
    }

    public static void openModifyPassword(Activity activity) {
        Intent intent = new Intent(activity, ModifyPasswordActivity.class);
        activity.startActivity(intent);
    }

    public static void openSetPassword(Activity activity, String mobileNumber, String smsCode, int setPasswordType) {

        Intent intent = new Intent(activity, SetPasswordActivity.class);
        // Mobile number, SMS code and type are put as extras unchanged.
        intent.putExtra("MOBILE_NUM", mobileNumber);
        intent.putExtra("SMS_CODE", smsCode);
        intent.putExtra("SET_PASSWORD_TYPE", setPasswordType);
        activity.startActivity(intent);
    }

    public static void openMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP closes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void openWebPage(Context context, String title, String url) {
        Intent intent = new Intent(context, SimpleWebViewActivity.class);
        intent.putExtra("webview_title", title);
        intent.putExtra("webview_url", url);
        context.startActivity(intent);
    }

    public static void openFeedback() {
        Intent intent = new Intent(AppContext.getContext(), FeedbackActivity.class);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; the
        // script log and font screens below do the same.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
    }

    public static void openScriptLog() {
        Intent intent = new Intent(AppContext.getContext(), ScriptLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
    }

    public static void openScriptFont() {
        Intent intent = new Intent(AppContext.getContext(), ScriptFontActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
    }

    public static void openBuyPage(final Context context, final boolean refillMonthly) {

        // The runnable holds the work that needs a logged-in user, so it runs either at once or
        // after login and a fresh script info request.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                ProductMessage.ScriptInfo scriptInfo = ScriptInfoManager.getInstance().getScriptInfo();
                // Without cached script info it routes to the no-network page instead of the buy
                // page.
                if (scriptInfo == null) {
                    Navigator.of("special_no_net").start(context);
                    return;
                }

                String webUrl = scriptInfo.getBuyUrl();
                // The tab is appended with '&', so the buy URL must already carry a query string;
                // an empty URL is left empty. Example: '...?id=7' with refillMonthly becomes
                // '...?id=7&tab=1'.
                if (!TextUtils.isEmpty(webUrl) && refillMonthly) {
                    webUrl += "&tab=1";
                }

                // A forbidden or scheduled script gets a dialog saying the script has stopped
                // running and cannot be renewed, and the buy page is not opened.
                if (ScriptConfigManager.getInstance().isSpiritForbidden()
                        || ScriptInfoManager.getInstance().isScheduled()) {
                    DialogHost.getInstance().show(100001,
                            ScriptConfigManager.getInstance().buildInvalidDialog(context,
                                    "非常抱歉，该脚本已停止运营，不支持继续续费，您可以使用完剩余时间后，到叉叉助手寻找相似脚本。",
                                    "")
                    );
                    return;
                }


                Navigator.of("web_buy").putExtra("webview_title", "")
                        .putExtra("webview_url", webUrl).start(context);
            }
        };

        if (!UserSession.isLoggedIn()) {
            final UserStateListener listener = new UserStateListener() {

                @Override
                public void onUserStateChanged(int state) {

                    // The listener removes itself on the first state change of any value, so it
                    // handles only one change.
                    UserManager.getInstance().unregisterStateListener(this);
                    // Only state 1 goes on: script info is requested again, and the runnable runs
                    // when the data arrives.
                    if (state == 1) {
                        ScriptInfoManager.getInstance().requestScriptInfo(new ResultCallback<ProductMessage.ScriptInfo>() {
                            @Override
                            public void onData(ProductMessage.ScriptInfo data) {
                                runnable.run();
                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onError(int result) {

                            }
                        });
                    }
                }
            };


            // The listener is registered before login starts, so it is in place when the login
            // flow changes the state.
            UserManager.getInstance().registerStateListener(listener);

            UserManager.getInstance().login(context, new LogoutCallback() {

                @Override
                public void onResult(int result) {
                    // On login result 2 the listener is unregistered here; other results leave it
                    // registered.
                    if (result == 2) {
                        UserManager.getInstance().unregisterStateListener(listener);
                    }
                }
            });

        } else {
            // Already logged in: the runnable runs at once on the calling thread, using the cached
            // script info.
            runnable.run();
        }
    }

    public static void openQqChat(String qq) {
        // The number is appended to the URI without encoding, and ACTION_VIEW lets the system pick
        // the app that handles the scheme.
        String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq;
        Intent intent = new Intent();
        intent.setData(Uri.parse(qqUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        AppContext.getContext().startActivity(intent);
    }

    public static void showTaskToast(Context context, String toastContent, int toastAmount, Drawable icon) {

        // 任务toast替代系统toast，自定义toast皮肤
        View inflate = LayoutInflater.from(context).inflate(R.layout.gp_game_toast_task_tip, null);
        TextView tvContent = inflate.findViewById(R.id.tv_toast_content);
        TextView tvAmount = inflate.findViewById(R.id.tv_toast_amount);
        ImageView ivIcon = inflate.findViewById(R.id.iv_toast_icon);
        tvContent.setText(toastContent);
        // Non-negative amounts get an explicit plus sign: 5 shows '+5' and 0 shows '+0', while -3
        // shows '-3' from the plain format.
        if (toastAmount >= 0) {
            tvAmount.setText(StringUtils.format("+%d", toastAmount));
        } else {
            tvAmount.setText(StringUtils.format("%d", toastAmount));
        }
        ivIcon.setImageDrawable(icon);

        Toast toast = new Toast(context);
        toast.setView(inflate);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        Logger.log("ViewJumpManager", "task toast show");
    }

    public static void openTaskList() {
        if (!UserSession.isLoggedIn()) {
            // When logged out, the login dialog opens on the activity held by the dialog host's
            // top-activity reference, and the task list is not opened.
            Activity currentContext = DialogHost.getInstance().getTopActivityRef().get();
            DialogManager.showLoginDialog(currentContext);
        } else {
            Intent intent = new Intent(AppContext.getContext(), TaskListActivity.class);
            String pageTitle = AppContext.getContext().getResources().getString(R.string.task_title);
            // The page title comes from the task_title string resource.
            intent.putExtra("INTENT_KEY_TASK_TITLE", pageTitle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getContext().startActivity(intent);
        }
    }

    // Same jumps under the names the settings screen uses
    public static void jumpToFontManager() { openScriptFont(); }
    public static void jumpToScriptLog() { openScriptLog(); }
    public static void jumpToChangePassword(Activity activity) { openModifyPassword(activity); }
    public static void jumpToFeedback() { openFeedback(); }
    public static void jumpToCharge(Context context, boolean refillMonthly) { openBuyPage(context, refillMonthly); }
    public static void jumpToMakeMoney() { openTaskList(); }
}
