/*
 * Builds the settings screen (account header, a column of setting rows, version text, logout
 * button and an optional server switch) and keeps it in step with login state and script time.
 * onCreate binds the layout and registers for user-state callbacks and EventBus. initViews then
 * fills every view before refreshLoginViews and refreshScriptStatus paint the current state, and
 * onDestroy undoes both registrations. Each row is a SettingItem that finds an existing layout
 * view by id and fills its icon, texts and right image. Most taps go through the single onClick
 * dispatcher on view id, while the two switch rows flip a boolean field, save it to preferences
 * and redraw their switch image.
 */
package com.veltevio.spirit.module.setting.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.veltevio.spirit.R;
import com.veltevio.spirit.proto.UpdateProto;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.time.TimeUtils;
import com.veltevio.spirit.launcher.AppLauncher;
import com.veltevio.spirit.span.SpannableBuilder;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.router.Navigator;
import com.veltevio.spirit.helper.DurationFormatter;
import com.veltevio.spirit.core.FloatWindowService;
import com.veltevio.spirit.core.VolumeKeyHelper;
import com.veltevio.spirit.lifecycle.AppLifecycle;
import com.veltevio.spirit.agreement.ServerEnvironment;
import com.veltevio.spirit.navigation.CheckUpdateManager;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.spirit.floatview.DefaultFloatView;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.spirit.taskutil.DefaultIconPicker;
import com.veltevio.spirit.statistics.StatisticsManager;
import com.veltevio.spirit.view.titlebar.CircleImageView;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.dialog.ConfirmDialog;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.ScreenUtils;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.script4.ScriptEngineUpdater;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.LogoutCallback;
import com.veltevio.user.model.UserSession;
import com.veltevio.user.model.UserStateListener;

import java.util.ArrayList;

/**
 * Serves as the click listener for the header views and most rows, and as a user-state listener so
 * the header redraws when the login state changes.
 */
public class SettingActivity extends LoadingActivity implements View.OnClickListener, UserStateListener {
    private View accountBackground;
    private CircleImageView headImage;
    private TextView accountText;
    private TextView scriptTimeText;
    private View chargeParent;
    private View updateItem;
    private View passwordItem;
    private TextView logoutButton;
    private Context context;
    private View normalDivider;
    /**
     * Holds the volume-key stop switch; the default true is replaced from preferences in
     * initStopScriptItem before any tap can read it.
     */
    private boolean stopScriptOnVolumeKey = true;
    /**
     * Holds the hide-view switch; initHideViewItem loads it from preferences, with false for a key
     * that was never saved.
     */
    private boolean hideViewWhenRunning = false;
    /**
     * Collects the bound rows: the make-money row is added only when that feature is enabled,
     * while the log row is added even when it is hidden.
     */
    private ArrayList<SettingItem> settingItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the screen-size calls that build the version text in initViews.
        context = this;
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);
        // Matched by unregisterStateListener in onDestroy; each state change then re-runs
        // refreshLoginViews.
        UserManager.getInstance().registerStateListener(this);
        initViews();
        // Registered only after initViews, because onTimeTick calls refreshScriptStatus, which
        // uses chargeParent and scriptTimeText without null checks.
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        initTitleBar();

        //初始化登陆显示的界面
        initAccountViews();

        // Must run before refreshLoginViews: it assigns passwordItem and normalDivider, which
        // refreshLoginViews shows or hides, and the updateItem needed by showUpdateRedDot.
        initSettingItems();

        TextView view = findViewById(R.id.setting_version);
        if (view != null) {
            // The formatted version string is followed by a new line and the screen size; for
            // example, a 1080 by 2340 screen adds the line 本机分辨率 1080*2340.
            view.setText(getString(R.string.setting_version, AppContext.getChannel(), AppContext.getVersionName(this),
                    ScriptEngineUpdater.getVersionInfo()) + "\n本机分辨率 " + ScreenUtils.getScreenWidth(context) + "*" + ScreenUtils.getScreenHeight(context));
        }
        // Only the click is wired here; refreshLoginViews decides whether the button is visible.
        logoutButton = findViewById(R.id.setting_logout);
        if (logoutButton != null) {
            logoutButton.setOnClickListener(this);
        }

        //刷新界面
        refreshLoginViews();

        //测试正式环境和测试环境切换控制按钮
        initTestServerSwitch();
        //刷新脚本状态
        refreshScriptStatus();
    }

    private void initTestServerSwitch() {
        // The switch stays hidden unless testConfigOverride is set, and its label names the server
        // currently in use.
        if (ServerEnvironment.testConfigOverride) {
            TextView view = findViewById(R.id.test_switch_server);
            view.setVisibility(View.VISIBLE);
            view.setText(String.format("切换正式/测试（当前为：%s）", ServerEnvironment.testEnvironment ? "测服" : "正服"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServerEnvironment.testEnvironment = !ServerEnvironment.testEnvironment;
                    // The flipped flag is saved under TEST_SERVER_CONFIG before restartApp kills
                    // the process, so the choice is stored first.
                    PreferenceUtils.putBoolean("TEST_SERVER_CONFIG", ServerEnvironment.testEnvironment);
                    restartApp();
                }
            });
        }
    }

    /**
     * Stops both floating components and hands the launch intent to the system with
     * FLAG_ACTIVITY_CLEAR_TOP. It then finishes every tracked activity and kills this process, so
     * the launch request is made before the process ends.
     */
    private void restartApp() {
        AppLauncher.stop(this, FloatWindowService.class);
        AppLauncher.stop(this, DefaultFloatView.class);
        Intent intent = getApplication().getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        AppLifecycle.getInstance().finishAllActivities();
        AppLifecycle.getInstance().exit();
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    private void initTitleBar() {
        TitleBar titleBar = findViewById(R.id.setting_title_bar);
        if (titleBar != null) {
            titleBar.setTitle(getString(R.string.setting));
            // Passing this makes onClick the handler; its left_img branch finishes the activity.
            titleBar.setLeftImage(R.drawable.common_icon_title_bar_back, this);
        }
    }

    private void initAccountViews() {
        accountBackground = findViewById(R.id.setting_account_background);
        // accountBackground and chargeParent are used without null checks, so the layout must
        // contain both ids.
        accountBackground.setOnClickListener(this);
        chargeParent = findViewById(R.id.setting_charge_parent);
        chargeParent.setOnClickListener(this);
        headImage = findViewById(R.id.setting_head_img);
        if (headImage != null) {
            headImage.setOval(true);
            headImage.setOnClickListener(this);
        }

        accountText = findViewById(R.id.setting_account);
        if (accountText != null) {
            accountText.setOnClickListener(this);
        }
        scriptTimeText = findViewById(R.id.setting_script_time);
        if (scriptTimeText != null) {
            scriptTimeText.setOnClickListener(this);
        }
        final TextView chargeView = findViewById(R.id.setting_charge);
        if (chargeView != null) {
            chargeView.setOnClickListener(this);
        }

        // Waits for the first pre-draw pass, when the charge button has a measured height, then
        // gives it a diagonal orange gradient. All eight corner values are set to half that
        // height, which makes a pill shape; with integer division, a 95 px tall button gets 47 on
        // every value.
        chargeView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR, //渐变方向
                        new int[]{
                                Color.parseColor("#fec06b"),//起始颜色
                                Color.parseColor("#ff8041")//终止颜色
                        });
                shape.setCornerRadii(new float[]{chargeView.getHeight() / 2, chargeView.getHeight() / 2, chargeView.getHeight() / 2, chargeView.getHeight() / 2,
                        chargeView.getHeight() / 2, chargeView.getHeight() / 2, chargeView.getHeight() / 2, chargeView.getHeight() / 2});//圆角
                chargeView.setBackground(shape);
                // Removing the listener makes this run once; returning false cancels the current
                // frame, so the view is drawn again with the new background.
                chargeView.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }

    /**
     * Redraws the avatar, the name or login prompt, the script-time placeholder, the password row
     * with its divider and the logout button from UserSession.isLogin(); any view whose field is
     * still null is skipped.
     */
    private void refreshLoginViews() {
        // 设置头像
        if (headImage != null) {
            if (UserSession.isLogin()) {
                headImage.loadImage(UserSession.getLoginInfo().getHeadImgUrl(),
                        DefaultIconPicker.getDefaultAvatar());
            } else {
                headImage.setImageResource(R.drawable.icon_default_user_avatar);
            }
        }

        // 设置昵称或者账号
        if (accountText != null) {
            if (UserSession.isLogin()) {
                accountText.setText(UserSession.getLoginInfo().getUserName());
            } else {
                accountText.setText(R.string.click_to_login);
            }
        }

        // 设置脚本使用时间
        if (scriptTimeText != null) {
            if (UserSession.isLogin()) {
                // When logged in, the text is cleared here and stays blank until the next
                // refreshScriptStatus call writes the time; onUserStateChanged alone does not fill
                // it.
                scriptTimeText.setText("");
            } else {
                scriptTimeText.setText(R.string.login_to_use_script);
            }
        }

        // 设置修改密码，登录时才显示
        if (passwordItem != null) {
            if (UserSession.isLogin()) {
                passwordItem.setVisibility(View.VISIBLE);
                // normalDivider is toggled inside the passwordItem check without a null check of
                // its own; initSettingItems sets both fields.
                normalDivider.setVisibility(View.VISIBLE);
            } else {
                passwordItem.setVisibility(View.GONE);
                normalDivider.setVisibility(View.GONE);
            }
        }

        if (logoutButton != null) {
            if (UserSession.isLogin()) {
                logoutButton.setVisibility(View.VISIBLE);
            } else {
                logoutButton.setVisibility(View.GONE);
            }
        }
    }

    private void initSettingItems() {
        // Looked up first because refreshLoginViews shows and hides this divider together with the
        // password row.
        normalDivider = findViewById(R.id.setting_normal_divider);

        initStopScriptItem();

        initHideViewItem();

        //赚钱入口
        initMakeMoneyItem();

        //脚本模式
        initScriptCheckItem();

        //初始化字体
        initScriptFontItem();

        //查看脚本日志
        initScriptLogItem();

        // 修改密码
        initPasswordItem();

        // 检查更新
        initUpdateItem();

        // 意见反馈
        initFeedbackItem();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initMakeMoneyItem() {
        SettingItem item = new SettingItem(R.id.setting_make_money, R.drawable.setting_maek_money,
                getString(R.string.task_title),
                getString(R.string.task_setting_sub_title), null,
                R.drawable.script_icon_right_arrow, null);
        View view = item.bindView();
        // When the feature is off, the row is hidden, gets no click listener and stays out of
        // settingItems. When it is on, taps reach the setting_make_money branch of onClick.
        if (!ScriptConfigManager.getInstance().isMakeMoneyEnabled()) {
            Logger.debug("SettingActivity", "不显示赚钱入口");
            view.setVisibility(View.GONE);
        } else {
            Logger.debug("SettingActivity", "显示赚钱入口");
            view.setOnClickListener(this);
            settingItems.add(item);
        }
    }


    /**
     * 判断一键停止脚本：其实是设置的启用状态
     * 1、如果没有保存过，默认为：开启状态，则设置拉杆为开启状态
     * 2、如果保存过，则拉杆状态改为上次的保存状态
     */
    private void initStopScriptItem() {
        stopScriptOnVolumeKey = PreferenceUtils.getBoolean("IS_STOP_SPIRIT_BY_VOLUME_KEY_OPEN", true);
        Logger.debug("SettingActivity", "IsStopScriptOpen is " + stopScriptOnVolumeKey);
        // Both switch images are positive resource ids, so bindView shows the right image and can
        // attach its click handler.
        int switchImg = stopScriptOnVolumeKey ? R.drawable.switch_on : R.drawable.switch_off;
        SettingItem item = new SettingItem(R.id.setting_float_window, R.drawable.setting_float_window,
                getString(R.string.setting_stop_script_by_one_key),
                getString(R.string.setting_stop_script_by_one_key_sub_title), null,
                switchImg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        item.bindView();
        // Setting this after bindView still works, because the right-image handler reads
        // rightClickListener when it is tapped rather than when it is bound.
        item.setRightClickListener(new SettingItemClickListener() {
            @Override
            public void onRightClick(View view) {
                // Both branches flip the flag and redraw, so a tap toggles from either state;
                // updateStopScriptSwitch saves the new value.
                if (stopScriptOnVolumeKey) {
                    stopScriptOnVolumeKey = !stopScriptOnVolumeKey;
                    updateStopScriptSwitch((ImageView) view, stopScriptOnVolumeKey);
                } else {
                    stopScriptOnVolumeKey = !stopScriptOnVolumeKey;
                    updateStopScriptSwitch((ImageView) view, stopScriptOnVolumeKey);
                }

                // Reports event 1301 with switch=1 when the switch is now on and 0 when it is off;
                // the hide-view row reports the same event id.
                StatisticsManager.getInstance().newEvent().addParam("switch", stopScriptOnVolumeKey ? "1" : "0").report(1301);
            }
        });
        settingItems.add(item);
    }

    /**
     * 运行时隐藏界面：如果没有保存过，默认为关闭状态，否则为上次的保存状态
     */
    private void initHideViewItem() {
        hideViewWhenRunning = PreferenceUtils.getBoolean("IS_HIDE_VIEW_WHEN_RUNNING_AND_SHOW_BY_VOLUME_KEY_SWITCH_OPEN", false);
        Logger.debug("SettingActivity", "mIsShowFloatOpen is " + hideViewWhenRunning);
        int switchImg = hideViewWhenRunning ? R.drawable.switch_on : R.drawable.switch_off;
        // Built the same way as the stop-script row: an empty click listener enables the
        // right-image tap, and the toggle itself is in the right-click listener.
        SettingItem item = new SettingItem(R.id.setting_hot_key, R.drawable.setting_hot_key,
                getString(R.string.setting_only_show_float_view),
                getString(R.string.setting_only_show_float_view_sub_title), null,
                switchImg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        item.bindView();
        item.setRightClickListener(new SettingItemClickListener() {
            @Override
            public void onRightClick(View view) {
                if (hideViewWhenRunning) {
                    hideViewWhenRunning = !hideViewWhenRunning;
                    updateHideViewSwitch((ImageView) view, hideViewWhenRunning);
                } else {
                    hideViewWhenRunning = !hideViewWhenRunning;
                    updateHideViewSwitch((ImageView) view, hideViewWhenRunning);
                }

                StatisticsManager.getInstance().newEvent().addParam("switch", hideViewWhenRunning ? "1" : "0").report(1301);
            }
        });
        settingItems.add(item);
    }

    /**
     * 更新开关状态
     *
     * @param switchImage 开关图片
     * @param isOpen      是否开启
     */
    private void updateStopScriptSwitch(ImageView switchImage, boolean isOpen) {
        if (isOpen) {
            VolumeKeyHelper.checkPermission(this);
        }
        PreferenceUtils.putBoolean("IS_STOP_SPIRIT_BY_VOLUME_KEY_OPEN", isOpen);
        switchImage.setImageResource(isOpen ? R.drawable.switch_on : R.drawable.switch_off);
    }

    /**
     * Same steps as updateStopScriptSwitch, but saves under the hide-view key that
     * initHideViewItem reads.
     */
    private void updateHideViewSwitch(ImageView switchImage, boolean isOpen) {
        if (isOpen) {
            VolumeKeyHelper.checkPermission(this);
        }
        PreferenceUtils.putBoolean("IS_HIDE_VIEW_WHEN_RUNNING_AND_SHOW_BY_VOLUME_KEY_SWITCH_OPEN", isOpen);
        switchImage.setImageResource(isOpen ? R.drawable.switch_on : R.drawable.switch_off);
    }

    private void initScriptCheckItem() {
        // A null click listener means bindView adds no handler on the arrow, so a tap anywhere on
        // the row goes to onClick.
        SettingItem item = new SettingItem(R.id.setting_script_check, R.drawable.setting_script_check,
                getString(R.string.setting_script_mode),
                null, null, R.drawable.script_icon_right_arrow, null);
        item.bindView().setOnClickListener(this);
        settingItems.add(item);
    }

    private void initScriptFontItem() {
        SettingItem item = new SettingItem(R.id.setting_script_font, R.drawable.setting_script_font,
                getString(R.string.setting_script_font),
                null, null, R.drawable.script_icon_right_arrow, null);
        item.bindView().setOnClickListener(this);
        settingItems.add(item);
    }

    private void initScriptLogItem() {
        SettingItem item = new SettingItem(R.id.setting_script_log, R.drawable.setting_script_log,
                getString(R.string.setting_script_log),
                null, null, R.drawable.script_icon_right_arrow, null);
        View view = item.bindView();
        view.setOnClickListener(this);
        // The row is bound and wired in both cases; only its visibility follows the log setting,
        // and it is kept in settingItems even when hidden.
        if (ScriptConfigManager.getInstance().isScriptLogEnabled()) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        settingItems.add(item);
    }


    private void initPasswordItem() {
        SettingItem item = new SettingItem(R.id.setting_password, R.drawable.setting_password,
                getString(R.string.setting_change_password),
                null, null, R.drawable.script_icon_right_arrow, null);
        // Stored so refreshLoginViews can hide this row when the user is logged out.
        passwordItem = item.bindView();
        passwordItem.setOnClickListener(this);
        settingItems.add(item);
    }

    private void initUpdateItem() {
        // A right image resource of 0 makes bindView hide the arrow, and the desc slot shows the
        // current version text instead.
        SettingItem item = new SettingItem(R.id.setting_update, R.drawable.setting_update,
                getString(R.string.setting_update),
                null, getString(R.string.setting_update_desc, AppContext.getVersionName(this)), 0,
                null);
        // Stored because showUpdateRedDot looks up the red dot inside this row, so this assignment
        // must come before that call.
        updateItem = item.bindView();
        updateItem.setOnClickListener(this);

        // The first red-dot state comes from CheckUpdateManager; handleCheckResult refreshes it
        // after each check.
        showUpdateRedDot(CheckUpdateManager.shouldShowRedDot());
        settingItems.add(item);
    }

    private void initFeedbackItem() {
        SettingItem item = new SettingItem(R.id.setting_feedback, R.drawable.setting_feedback,
                getString(R.string.setting_feedback),
                null, null, R.drawable.script_icon_right_arrow, null);
        item.bindView().setOnClickListener(this);
        settingItems.add(item);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id: most branches report a statistics event and then navigate. Taps
        // on the header views start login only when logged out and do nothing when logged in.
        int id = view.getId();
        if (id == R.id.left_img) {
            finish();
        } else if (id == R.id.setting_script_check) {
            StatisticsManager.getInstance().report(1303);//点击 脚本模式
            Navigator.build("script_mode_setting").navigate(this);
        } else if (id == R.id.setting_script_font) {
            StatisticsManager.getInstance().report(1314); //设置->其他->字体管理
            ViewJumpManager.jumpToFontManager();
        } else if (id == R.id.setting_script_log) {
            StatisticsManager.getInstance().report(1316);//点击 查看脚本日志
            ViewJumpManager.jumpToScriptLog();
        } else if (id == R.id.setting_password) {
            ViewJumpManager.jumpToChangePassword(this);
        } else if (id == R.id.setting_update) {
            StatisticsManager.getInstance().report(1318);//点击 版本更新
            checkUpdate();
        } else if (id == R.id.setting_feedback) {
            ViewJumpManager.jumpToFeedback();
        } else if (id == R.id.setting_logout) {
            confirmLogout();
        } else if (id == R.id.setting_charge || id == R.id.setting_charge_parent) {
            StatisticsManager.getInstance().report(1300);//点击 赞助入口
            ViewJumpManager.jumpToCharge(this, false);
        } else if (id == R.id.setting_head_img || id == R.id.setting_account || id == R.id.setting_script_time || id == R.id.setting_account_background) {
            if (!UserSession.isLogin()) {
                login();
            }
        } else if (id == R.id.setting_make_money) {
            ViewJumpManager.jumpToMakeMoney();
        }
    }

    @Override
    public void onUserStateChanged(int state) {
        refreshLoginViews();
    }

    public void login() {
        UserManager.getInstance().login(this, new LogoutCallback() {
            @Override
            public void onFailed(int errCode) {
                // A login failure is only logged, and no message is shown to the user.
                Logger.debug("SettingActivity", "errCode = " + errCode);
            }
        });
    }

    private void checkUpdate() {
        // The loading dialog goes up before the request. A false return from checkUpdate is
        // handled as no network: the dialog is closed here and a toast is shown instead of waiting
        // for onFinished.
        showLoadingDialog();
        boolean sent = CheckUpdateManager.checkUpdate(new CheckUpdateManager.UpdateCheckCallback() {
            @Override
            public void onFinished(boolean success, NetResult data) {
                // Closed before handleCheckResult, so an update dialog or toast never appears
                // under the loading dialog.
                dismissLoadingDialog();
                handleCheckResult(success, data);
            }
        });
        if (!sent) {
            dismissLoadingDialog();
            ToastUtils.show(R.string.common_no_net);
        }
    }

    private void handleCheckResult(boolean success, NetResult data) {
        if (success) {
            // On success, data.data is cast to UpdateInfo. Control value 0 shows the
            // newest-version toast, 101 to 103 open the update dialog, and any other value shows
            // nothing but still refreshes the red dot.
            UpdateProto.UpdateInfo info = (UpdateProto.UpdateInfo) data.data;
            switch (info.getUpdateControl().getValue()) {
                case 0:
                    ToastUtils.showText(getString(R.string.is_newest_version));   //已经是最新版本
                    break;
                case 101:
                case 102:
                case 103:
                    CheckUpdateManager.showUpdateDialog(this, info);
                    break;
            }

            showUpdateRedDot(CheckUpdateManager.shouldShowRedDot());
        } else {
            ToastUtils.show(R.string.common_no_net);
        }
    }

    /**
     * Toggles the common_item_red_dot view inside updateItem; the update row's layout must contain
     * that id.
     */
    private void showUpdateRedDot(boolean showRedDot) {
        if (showRedDot) {
            updateItem.findViewById(R.id.common_item_red_dot).setVisibility(View.VISIBLE);
        } else {
            updateItem.findViewById(R.id.common_item_red_dot).setVisibility(View.GONE);
        }
    }

    private void confirmLogout() {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setContent(getString(R.string.logout_tips));
        confirmDialog.setLeftButtonText(getString(R.string.common_cancel));
        confirmDialog.setRightButtonText(getString(R.string.common_confirm));
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(Dialog dialog, Context context) {
                // Confirm closes the dialog and then logs out and resets EngineMode; cancel only
                // closes the dialog.
                dialog.dismiss();
                UserSession.logout();
                EngineMode.reset();
            }

            @Override
            public void onCancel(Dialog dialog, Context context) {
                dialog.dismiss();
            }
        });
        DialogManager.show(this, confirmDialog);
    }

    /**
     * 心跳,去更新时间
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeTick(TimeUtils timeUtils) {
        // Runs on the main thread because refreshScriptStatus changes views; the TimeUtils payload
        // itself is not read.
        refreshScriptStatus();
    }

    private void refreshScriptStatus() {
        // Free scripts hide the charge area and show 免费脚本. If logged in but not in all-script
        // mode, that text stays, since the paid branch below skips free scripts; all-script mode
        // overwrites it.
        if (ScriptInfoManager.getInstance().isFreeScript()) {//免费脚本，则无需赞助按钮
            chargeParent.setVisibility(View.GONE);
            scriptTimeText.setText("免费脚本");
        } else {
            chargeParent.setVisibility(View.VISIBLE);//显示赞助
        }
        if (UserSession.isLogin()) {
            // In all-script mode, a purchase shows either the remaining time or 永久, and no
            // purchase leaves the text blank.
            if (ScriptInfoManager.getInstance().isAllScriptMode()) {
                if (ScriptInfoManager.getInstance().isPurchased()) {
                    if (!ScriptInfoManager.getInstance().isPermanent()) {
                        showTimeLeft("剩余：", ScriptInfoManager.getInstance().getRemainingTime());
                    } else {
                        scriptTimeText.setText("永久");
                    }
                } else {
                    scriptTimeText.setText("");
                }

            } else if (!ScriptInfoManager.getInstance().isFreeScript()) {
                // A paid single script shows the remaining time or 永久 if purchased; otherwise it
                // shows the trial time left if a trial is allowed, or the no-trial notice.
                if (ScriptInfoManager.getInstance().isPurchased()) {
                    if (!ScriptInfoManager.getInstance().isPermanent()) {
                        showTimeLeft("剩余：", ScriptInfoManager.getInstance().getRemainingTime());
                    } else {
                        scriptTimeText.setText("永久");
                    }
                } else {
                    if (ScriptInfoManager.getInstance().canTrial()) {
                        showTimeLeft("剩余试用：", ScriptInfoManager.getInstance().getRemainingTime());
                    } else {
                        scriptTimeText.setText("该脚本不提供试用");
                    }
                }
            }

        } else {
            // A logged-out user always gets the login prompt, which replaces 免费脚本 for free scripts
            // as well.
            scriptTimeText.setText(R.string.login_to_use_script);
        }
    }

    private void showTimeLeft(String title, long timeLeft) {
        // Appends the prefix and then the formatted duration, and applies common_red through
        // setColor before building the text, e.g. 剩余： followed by the remaining time.
        SpannableBuilder builder = new SpannableBuilder();
        builder.append(title);
        builder.append(DurationFormatter.format(timeLeft));
        builder.setColor(getResources().getColor(R.color.common_red));

        scriptTimeText.setText(builder.build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls match registrations made in onCreate; without them, the bus and UserManager
        // would keep calling into a destroyed activity.
        EventBus.getDefault().unregister(this);
        UserManager.getInstance().unregisterStateListener(this);
    }


    /**
     * 设置界面Item
     */
    public class SettingItem {
        /**
         * Id of a row already present in activity_setting; bindView fills its shared child ids
         * common_item_icon, title, sub_title, desc and right_img.
         */
        int viewId;
        int iconRes;
        String title;
        String subTitle;
        String desc;
        /**
         * A value of 0 or below hides the right image and skips all click wiring on it.
         */
        int rightImageRes;
        private View.OnClickListener clickListener;
        /**
         * Read when the right image is tapped, so it may be set after bindView.
         */
        private SettingItemClickListener rightClickListener;
        private ImageView rightImage;

        public SettingItem(int viewId, int iconRes, String title, String subTitle,
                           String desc, int rightImageRes, View.OnClickListener clickListener) {
            this.viewId = viewId;
            this.iconRes = iconRes;
            this.title = title;
            this.subTitle = subTitle;
            this.desc = desc;
            this.rightImageRes = rightImageRes;
            this.clickListener = clickListener;
        }

        public void setRightClickListener(SettingItemClickListener listener) {
            this.rightClickListener = listener;
        }

        public View bindView() {
            // Returns the row view, or null if the id is missing, in which case nothing is filled.
            // A null or empty title, subtitle or desc hides its TextView instead of setting text.
            View view = findViewById(viewId);
            if (view != null) {
                ImageView imageView = view.findViewById(R.id.common_item_icon);
                if (imageView != null) {
                    imageView.setImageResource(iconRes);
                }
                TextView titleText = view.findViewById(R.id.common_item_title);
                if (titleText != null) {
                    if (!TextUtils.isEmpty(title)) {
                        titleText.setText(title);
                    } else {
                        titleText.setVisibility(View.GONE);
                    }
                }
                TextView subTitleText = view.findViewById(R.id.common_item_sub_title);
                if (subTitleText != null) {
                    if (!TextUtils.isEmpty(subTitle)) {
                        subTitleText.setText(subTitle);
                    } else {
                        subTitleText.setVisibility(View.GONE);
                    }
                }
                TextView descText = view.findViewById(R.id.common_item_desc);
                if (descText != null) {
                    if (!TextUtils.isEmpty(desc)) {
                        descText.setText(desc);
                    } else {
                        descText.setVisibility(View.GONE);
                    }
                }
                rightImage = view.findViewById(R.id.common_item_right_img);
                if (rightImage != null) {

                    // The right image gets a click handler only when rightImageRes is positive and
                    // clickListener is non-null. That handler runs clickListener first and then
                    // rightClickListener if one is set, passing the image view to both.
                    if (rightImageRes > 0) {
                        rightImage.setImageResource(rightImageRes);
                        if (clickListener != null) {
                            rightImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    clickListener.onClick(view);
                                    if (rightClickListener != null) {
                                        rightClickListener.onRightClick(view);
                                    }
                                }
                            });
                        }
                    } else {
                        rightImage.setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }
    }

    /**
     * Receives the tapped right image; both switch rows cast it to ImageView to redraw the switch.
     */
    public interface SettingItemClickListener {
        void onRightClick(View view);
    }
}
