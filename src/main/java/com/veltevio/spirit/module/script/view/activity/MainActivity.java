/*
 * Renders the main script screen: bound views are filled from a ProductMessage.ScriptInfo, and the
 * login state plus ScriptInfoManager's quota, schedule, timed and credit flags decide which
 * remaining-time text and purchase buttons appear. onCreate binds the views, registers with
 * EventBus, lets MainPresenter attach itself and then starts it. The overridden MainContract.View
 * methods, such as showScriptInfo, refreshTime, showRecommendTask and showResolutionTip, are the
 * entry points for screen updates. Most clicks record a statistics event id and then delegate to
 * the presenter, while the make-money entry navigates directly and clears its daily red dot.
 * onDestroy undoes the receiver, presenter, EventBus and binding set up in onCreate.
 */
package com.veltevio.spirit.module.script.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.proto.PlatformTypes;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.proto.TaskInfoProto;
import com.veltevio.spirit.base.AppInitializer;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.span.SpannableBuilder;
import com.veltevio.spirit.callback.MainContract;
import com.veltevio.spirit.helper.DurationFormatter;
import com.veltevio.spirit.dialog.ConfirmDialog;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.image.ImageLoadManager;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.StringUtils;
import com.veltevio.spirit.util.ScreenUtils;
import com.veltevio.spirit.util.TimeFormatter;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.spirit.avatar.AvatarView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.veltevio.spirit.main.MainPresenter;
import com.veltevio.spirit.module.script.view.widget.RecommendTaskView;
import com.veltevio.spirit.module.script.view.widget.UpperBackgroundDrawable;
import com.veltevio.spirit.navigation.UpdateModels;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.spirit.script.ResolutionUtils;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.spirit.event.ScriptStateEvent;
import com.veltevio.spirit.taskutil.DefaultIconPicker;
import com.veltevio.spirit.scroll.ObservableScrollView;
import com.veltevio.spirit.widget.FlowLayout;
import com.veltevio.spirit.view.titlebar.StateLayout;
import com.veltevio.spirit.widget.TitleView;
import com.veltevio.spirit.statistics.StatisticsManager;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.shape.ShapeBuilder;
import com.veltevio.spirit.receiver.NetworkReceiver;
import com.veltevio.spirit.helper.AvatarUrls;
import com.veltevio.user.model.UserSession;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Main screen of the script app. It shows script, author and remaining-time details, and acts as
 * the view for a MainContract presenter, which drives loading and every button action.
 */
public class MainActivity extends LoadingActivity implements MainContract.View {

    /**
     * Holds the ButterKnife binding made in onCreate; unbind() in onDestroy releases the bound
     * view references.
     */
    Unbinder unbinder;

    @BindView(R.id.main_text_script_name)
    TextView mMainTextScriptName;

    @BindView(R.id.main_image_avatar)
    AvatarView mMainImageAvatar;

    @BindView(R.id.main_text_script_description)
    TextView mMainTextScriptDescription;

    @BindView(R.id.main_text_script_version)
    TextView mMainTextScriptVersion;

    @BindView(R.id.main_text_update_content)
    TextView mMainTextUpdateContent;

    @BindView(R.id.main_text_update_time)
    TextView mMainTextUpdateTime;

    @BindView(R.id.main_text_author_description)
    TextView mMainTextAuthorDescription;

    @BindView(R.id.main_text_author_name)
    TextView mMainTextAuthorName;

    @BindView(R.id.main_layout_screen_resolution_ratio_list)
    FlowLayout mMainLayoutScreenResolutionRatioList;

    @BindView(R.id.main_state_layout)
    StateLayout mMainStateLayout;

    @BindView(R.id.main_text_remain_time)
    TextView mMainTextRemainTime;

    @BindView(R.id.main_text_get_more_time)
    TextView mMainButtonGetMoreTime;

    @BindView(R.id.main_button_activation_code)
    TextView mMainButtonActivationCode;

    @BindView(R.id.main_text_title)
    TextView mMainTextTitle;

    @BindView(R.id.main_text_update_title)
    TitleView mMainTextUpdateTitle;

    @BindView(R.id.main_text_screen_resolution_ratio_title)
    TitleView mMainTextScreenResolutionRatioTitle;

    @BindView(R.id.main_divider_below_card_view)
    View mMainDividerBelowCardView;

    @BindView(R.id.main_text_script_description_title)
    TitleView mMainTextScriptDescriptionTitle;

    @BindView(R.id.main_text_script_usage_guideline)
    TextView mMainTextScriptUsageGuideline;

    @BindView(R.id.main_scroll_view)
    ObservableScrollView mMainScrollView;

    @BindView(R.id.main_text_screen_resolution_ratio_fit_device)
    TextView mMainTextScreenResolutionRatioFitDevice;

    @BindView(R.id.main_view_upper_background)
    View mMainViewUpperBackground;

    @BindView(R.id.main_text_author_qq)
    TextView mMainTextAuthorQq;

    @BindView(R.id.main_text_author_qq_group)
    TextView mMainTextAuthorQqGroup;

    @BindView(R.id.main_divider_middle)
    View mMainDividerMiddle;

    @BindView(R.id.main_button_start_script)
    TextView mMainButtonStartScript;

    @BindView(R.id.main_button_setting)
    ImageView mMainButtonSetting;

    @BindView(R.id.main_text_make_money)
    TextView mMainTextMakeMoney;

    @BindView(R.id.main_make_money_red_dot)
    ImageView mMainMakeMoneyRedDot;

    @BindView(R.id.mView)
    View mView;

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always falls outside the 2000 ms window and only shows the toast.
     */
    private long lastBackPressTime = 0;

    private MainContract.Presenter presenter;

    /**
     * Registered in onCreate through its own register method and unregistered in onDestroy.
     */
    NetworkReceiver networkReceiver;
    /**
     * Only the most recently added overlay is kept here, and that is the one the removal event
     * takes out of the content view.
     */
    private RecommendTaskView recommendTaskView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("MainActivity", "MainActivity OnCreate");
        setContentView(R.layout.activity_main_script);
        // Binding must happen before initViews, because every @BindView field is null until this
        // call fills it.
        unbinder = ButterKnife.bind(this);
        EventBus.getDefault().register(this);

        initViews();

        // The presenter attaches itself through setPresenter
        new MainPresenter(this);
        // start() goes through the presenter field, which is only assigned in setPresenter, so the
        // constructor call above must come first or this line throws a NullPointerException.
        presenter.start();
        AppInitializer.onActivityReady(this);
        this.networkReceiver = new NetworkReceiver();
        // The receiver is built after the presenter has started and is torn down in onDestroy.
        networkReceiver.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered
        // with this context. The catch logs that case so the rest of the teardown below still
        // runs.
        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            Logger.log("MainActivity", e);
        }

        presenter.destroy();
        EventBus.getDefault().unregister(this);
        // Unbinding comes last, so the presenter and EventBus handlers are detached before the
        // view references are cleared.
        unbinder.unbind();
    }

    private void initViews() {
        mMainViewUpperBackground.setBackgroundDrawable(new UpperBackgroundDrawable(this));
        mMainTextTitle.setText(AppContext.getAppName());
        // ShapeBuilder is passed directly as the background drawable, so it must itself be a
        // Drawable. It gives this button, and the usage-guideline button below, a rounded
        // common_blue shape with a ripple.
        mMainButtonGetMoreTime.setBackgroundDrawable(new ShapeBuilder(this)
                .setRounded(true).setRipple(true)
                .setColor(getResources().getColor(R.color.common_blue)));
        mMainTextScriptUsageGuideline.setBackgroundDrawable(new ShapeBuilder(this)
                .setRounded(true).setRipple(true)
                .setColor(getResources().getColor(R.color.common_blue)));
        // Both gaps between the resolution chips are 10 dp converted to pixels for this screen's
        // density.
        mMainLayoutScreenResolutionRatioList.setHorizontalSpacing(ScreenUtils.dp2px(this, 10.0F));
        mMainLayoutScreenResolutionRatioList.setVerticalSpacing(ScreenUtils.dp2px(this, 10.0F));
        // The listener only reads presenter when a state change fires. That happens after onCreate
        // has set the field, even though initViews runs before the presenter exists.
        mMainStateLayout.setOnStateChangeListener(new StateLayout.OnStateChangeListener() {
            @Override
            public void onStateChanged(StateLayout.State state) {
                if (state == StateLayout.State.CLICK_NO_NET) {
                    presenter.loadScriptInfo();
                }
            }
        });
    }

    @Override
    public void setPresenter(MainContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Fills the whole screen from one ScriptInfo and ends with refreshTime, so the time views
     * follow the latest quota state. It returns early when the activity is finishing, so views are
     * not touched during teardown.
     */
    @Override
    public void showScriptInfo(ProductMessage.ScriptInfo info) {
        if (isFinishing()) {
            return;
        }
        // The author description comes from ScriptConfigManager, not from the info argument.
        showAuthorDescription(ScriptConfigManager.getInstance().getAuthorDescription());
        loadAvatar(info.getAuthor().getAvatarUrl());
        setAuthorName(info.getAuthor().getName());
        // The group is set before the contact line because setAuthorQqGroup also decides the
        // visibility of mMainTextAuthorQq and of the middle divider.
        setAuthorQqGroup(info.getAuthorQqGroup());
        setAuthorQq(info.getAuthorQq());
        updateMakeMoneyEntry();

        setScriptName(info.getScriptName());
        // This second load targets the same mMainImageAvatar as the earlier one, using a URL built
        // from the author id, and is issued after it.
        loadAvatar(AvatarUrls.buildUrl(getApplicationContext(), info.getAuthorId()));

        //脚本信息
        setScriptDescription(info.getScriptDescription());
        setScriptVersion(info.getScriptVersion());
        setUpdateInfo(info.getUpdateTime(), info.getUpdateContent());
        setResolutionRatios(info.getSupportedResolutionsList());
        // The fit label is shown only when ResolutionUtils finds the current screen among the
        // supported resolutions.
        setResolutionFitVisible(ResolutionUtils.isCurrentResolutionSupported(this, info.getSupportedResolutionsList()));
        refreshTime();
    }

    /**
     * Worked case: a logged-in user with no quota, not scheduled, not timed and no credits. The
     * first block shows both buttons, then the last branch sets the "no trial" text and turns the
     * get-more-time button into a "buy card now" button. With quota, the free-script label is set
     * and both buttons are hidden, and no later branch changes them. When logged out,
     * hideTimeViews hides the time text and the get-more-time button, but the activation-code
     * button keeps whatever the first block set.
     */
    @Override
    public void refreshTime() {
        if (ScriptInfoManager.getInstance().hasQuota()) {
            mMainButtonActivationCode.setVisibility(View.GONE);
            mMainButtonGetMoreTime.setVisibility(View.GONE);
            mMainTextRemainTime.setText("免费脚本");
        } else {
            mMainButtonActivationCode.setVisibility(View.VISIBLE);
            mMainButtonGetMoreTime.setVisibility(View.VISIBLE);
        }

        if (!UserSession.isLoggedIn()) {
            hideTimeViews();
        } else {
            showTimeViews();
            // In the scheduled branch, a timed script always hides the get-more-time button,
            // whatever the quota. Any other scheduled state hides all the time views.
            if (ScriptInfoManager.getInstance().isScheduled()) {
                if (ScriptInfoManager.getInstance().isTimed()) {
                    mMainButtonGetMoreTime.setVisibility(View.GONE);
                    if (!ScriptInfoManager.getInstance().isPermanent()) {
                        showRemainTime("剩余：", ScriptInfoManager.getInstance().getRemainingMinutes());
                    } else {
                        mMainTextRemainTime.setText("永久");
                    }
                } else {
                    hideTimeViews();
                }
            } else {
                // For a quota holder this block is skipped entirely, so the free-script text set
                // at the top stays.
                if (!ScriptInfoManager.getInstance().hasQuota()) {
                    mMainButtonGetMoreTime.setVisibility(View.VISIBLE);
                    if (ScriptInfoManager.getInstance().isTimed()) {
                        mMainButtonGetMoreTime.setText(getResources().getText(R.string.main_text_get_more_time));
                        if (!ScriptInfoManager.getInstance().isPermanent()) {
                            showRemainTime("剩余：", ScriptInfoManager.getInstance().getRemainingMinutes());
                        } else {
                            mMainTextRemainTime.setText("永久");
                        }
                    } else {
                        // Credits show the remaining minutes with a trial prefix. Without credits
                        // there is no countdown at all.
                        if (ScriptInfoManager.getInstance().hasCredits()) {
                            showRemainTime("剩余试用：", ScriptInfoManager.getInstance().getRemainingMinutes());
                            mMainButtonGetMoreTime.setText(getResources().getText(R.string.main_text_get_more_time));
                        } else {
                            mMainTextRemainTime.setText("该脚本不提供试用");
                            mMainButtonGetMoreTime.setText("立即购卡");
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays a full-size RecommendTaskView over android.R.id.content. A null task adds nothing, and
     * each non-null call adds a new overlay and replaces the field's reference.
     */
    @Override
    public void showRecommendTask(TaskInfoProto.Task task) {
        if (task == null) {
            return;
        }
        View decorView = getWindow().getDecorView();
        ViewGroup viewGroup = decorView.findViewById(android.R.id.content);
        recommendTaskView = new RecommendTaskView(this);
        recommendTaskView.setData(task);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewGroup.addView(recommendTaskView, lp);
    }

    private void hideTimeViews() {
        mMainDividerBelowCardView.setVisibility(View.GONE);
        mMainTextRemainTime.setVisibility(View.GONE);
        // The "get more time" button is hidden with the other time views, but showTimeViews does
        // not bring it back. Its visibility is decided separately in refreshTime.
        mMainButtonGetMoreTime.setVisibility(View.GONE);
    }

    private void showTimeViews() {
        mMainDividerBelowCardView.setVisibility(View.VISIBLE);
        mMainTextRemainTime.setVisibility(View.VISIBLE);
    }

    /**
     * Any exception from the image loader is printed and swallowed, so a failed avatar never
     * interrupts showScriptInfo. No load is started once the activity is finishing.
     */
    private void loadAvatar(String url) {
        try {
            if (!isFinishing()) {
                ImageLoadManager.getInstance().display(mMainImageAvatar, url, DefaultIconPicker.getDefaultIcon());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void setAuthorQq(String qq) {
        // Appends the " >>" marker, so even an empty value shows just that marker.
        mMainTextAuthorQq.setText(StringUtils.format("%s%s", qq, " >>"));
    }

    private void setAuthorQqGroup(String qqGroup) {
        // An empty or null group hides the group line and the divider but leaves mMainTextAuthorQq
        // at whatever visibility it already had.
        if (!TextUtils.isEmpty(qqGroup)) {
            mMainTextAuthorQqGroup.setVisibility(View.VISIBLE);
            mMainTextAuthorQq.setVisibility(View.VISIBLE);
            mMainDividerMiddle.setVisibility(View.VISIBLE);
            mMainTextAuthorQqGroup.setText(StringUtils.format("%s%s", qqGroup, " >>"));
        } else {
            mMainTextAuthorQqGroup.setVisibility(View.GONE);
            mMainDividerMiddle.setVisibility(View.GONE);
        }
    }

    private void updateMakeMoneyEntry() {
        // When the entrance is off, the layout and divider are found by id because they are not
        // bound fields.
        if (!ScriptConfigManager.getInstance().isTaskEntranceShown()) {
            findViewById(R.id.main_text_make_money_layout).setVisibility(View.GONE);
            findViewById(R.id.main_text_make_money_divider).setVisibility(View.GONE);
        } else {
            if (mMainTextMakeMoney != null) {
                mMainTextMakeMoney.setText(R.string.main_make_money);
            }
            if (mMainMakeMoneyRedDot != null) {
                // The red dot shows unless the stored click time falls on today. The default 0L is
                // the epoch, which is never today, so a user who never clicked sees the dot. The
                // stamp is written in onClickMakeMoney under the same key.
                boolean hasClicked =
                        DateUtils.isToday(PreferenceUtils.getLong("KEY_FOR_MAIN_MAKE_MONEY_RED_DOT_TIME", 0L));
                if (!hasClicked) {
                    mMainMakeMoneyRedDot.setVisibility(View.VISIBLE);
                } else {
                    mMainMakeMoneyRedDot.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setAuthorName(String authorName) {
        mMainTextAuthorName.setText(authorName);
    }

    @Override
    public void showAuthorDescription(String authorDescription) {
        mMainTextAuthorDescription.setText(authorDescription);
    }

    /**
     * Builds the prefix followed by DurationFormatter's text for the given minutes, with the
     * builder colored common_red.
     */
    private void showRemainTime(String prefix, long minutes) {
        SpannableBuilder sb = new SpannableBuilder();
        sb.append(prefix);
        sb.append(DurationFormatter.format(minutes));
        sb.setColor(getResources().getColor(R.color.common_red));
        mMainTextRemainTime.setText(sb.build());
    }

    private void setScriptVersion(String scriptVersion) {
        SpannableBuilder sb = new SpannableBuilder();
        // The label from resources comes before the raw version string, and setBold is applied to
        // the builder before build().
        sb.append(getString(R.string.main_text_script_version_label));
        sb.append(scriptVersion);
        sb.setBold();
        mMainTextScriptVersion.setText(sb.build());
    }

    private void setUpdateInfo(long updateTime, String updateInfo) {
        // Formats with the pattern year-month-day hour:minute. Locale.ENGLISH keeps the digits and
        // separators fixed whatever the device locale is.
        mMainTextUpdateTime.setText(TimeFormatter.format(updateTime, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)));
        mMainTextUpdateContent.setText(updateInfo);
    }

    private void setScriptName(String scriptName) {
        mMainTextScriptName.setText(scriptName);
    }

    private void setScriptDescription(String scriptDescription) {
        mMainTextScriptDescription.setText(scriptDescription);
    }

    private void setResolutionRatios(List<PlatformTypes.ResolutionInfo> resolutionInfo) {
        // Clearing first keeps repeated showScriptInfo calls from stacking duplicate chips. An
        // empty list leaves the layout empty.
        mMainLayoutScreenResolutionRatioList.removeAllViews();
        for (PlatformTypes.ResolutionInfo item : resolutionInfo) {
            // Inflating with attachToRoot false takes layout params from the FlowLayout without
            // adding the view, so the addView below adds each chip exactly once. A 1080 by 1920
            // entry shows as "1080*1920".
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_screen_ratio, mMainLayoutScreenResolutionRatioList, false);
            textView.setText(item.getWidth() + "*" + item.getHeight());
            mMainLayoutScreenResolutionRatioList.addView(textView);
        }
    }

    private void setResolutionFitVisible(boolean visible) {
        if (visible) {
            mMainTextScreenResolutionRatioFitDevice.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, so the label keeps its space and the layout does not shift
            // between devices.
            mMainTextScreenResolutionRatioFitDevice.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showResolutionTip(int width, int height, int density) {
        // The dialog cannot be cancelled by back or an outside touch, so one of its two buttons
        // must be used. The content string is formatted with width, height and density in that
        // order.
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setCancelable(false);
        dialog.setContent(getString(R.string.script_resolution_dialog_content, width, height, density));
        dialog.setNegativeText(getString(R.string.i_got_it));
        dialog.setPositiveText(getString(R.string.script_resolution_dialog_pos));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(Dialog shownDialog, Context context) {
                // The positive button opens the FAQ page and leaves dismissing the dialog to the
                // caller of this listener. Only the negative button dismisses it explicitly.
                ViewJumpManager.openWebPage(MainActivity.this, "", ServerUrls.faqUrl);
            }

            @Override
            public void onNegativeClick(Dialog shownDialog, Context context) {
                if (shownDialog != null) {
                    shownDialog.dismiss();
                }
            }
        });
        DialogManager.show(this, dialog);
    }

    @Override
    public StateLayout getLoadingView() {
        return mMainStateLayout;
    }


    @OnClick(R.id.main_button_activation_code)
    public void onClickActivationCodeButton() {
        // Every tracked click sends a bare numeric event id and then hands the action to the
        // presenter.
        StatisticsManager.getInstance().track(1001);
        presenter.openBuyPageDirectly();
    }

    @OnClick(R.id.main_button_setting)
    public void onClickSettingButton() {
        StatisticsManager.getInstance().track(1014);
        presenter.openSettings();
    }

    @OnClick(R.id.main_text_get_more_time)
    public void onClickGetMoreTime() {
        StatisticsManager.getInstance().track(1005);
        presenter.openBuyPage();
    }

    @OnClick(R.id.main_text_script_usage_guideline)
    public void onClickUsage() {
        StatisticsManager.getInstance().track(1004);
        presenter.openGuide();
    }

    @OnClick(R.id.main_button_start_script)
    public void onClickStartScriptButton() {
        StatisticsManager.getInstance().track(1007);
        // The "from_where" extra is put before track(1000) is called on the same chain, so it goes
        // with that second event rather than with 1007.
        StatisticsManager.getInstance().getExtras().put("from_where", "0")
                .track(1000);
        presenter.openGameLibrary();
    }

    @OnClick(R.id.main_text_author_qq)
    public void onClickQQ() {
        StatisticsManager.getInstance().track(1002);
        presenter.contactDeveloper();
    }

    @OnClick(R.id.main_text_author_qq_group)
    public void onClickQQGroup() {
        StatisticsManager.getInstance().track(1003);
        presenter.joinQqGroup();
    }

    @OnClick(R.id.main_text_make_money_layout)
    public void onClickMakeMoney() {
        // Navigation happens for every click, but the red dot is cleared and today's stamp stored
        // only for a logged-in user. A logged-out click leaves the dot shown on the next
        // updateMakeMoneyEntry.
        ViewJumpManager.openTaskList();
        if (mMainMakeMoneyRedDot != null && UserSession.isLoggedIn()) {
            mMainMakeMoneyRedDot.setVisibility(View.GONE);
            PreferenceUtils.putLong("KEY_FOR_MAIN_MAKE_MONEY_RED_DOT_TIME", System.currentTimeMillis());
        }
    }

    /**
     * Only touches that no child view consumed reach here. The raw screen coordinates are logged,
     * and the event is still passed to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.log("MainActivity", "event action: "
                + event.getAction()
                + ", x:"
                + event.getRawX()
                + ", y:"
                + event.getRawY());
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        long nowTime = System.currentTimeMillis();
        // A second press within 2000 ms exits. For example, presses at 10000 and 11500 ms differ
        // by 1500 and exit, while a press at 12500 ms differs by 2500, so it resets the stamp and
        // shows the toast again.
        if (nowTime - lastBackPressTime < 2000) {
            super.onBackPressed();
            finish();
        } else {
            lastBackPressTime = nowTime;
            ToastUtils.show("再按一次退出应用");
        }
    }

    /**
     * This is delivered on the main thread because it changes the view hierarchy. Any posted
     * UpdateModels.RemoveRecommendTaskViewEvent removes the overlay, and a null reference means
     * there is nothing to remove.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveRecommendTaskViewEvent(UpdateModels.RemoveRecommendTaskViewEvent event) {
        if (recommendTaskView != null) {
            View decorView = getWindow().getDecorView();
            ViewGroup viewGroup = decorView.findViewById(android.R.id.content);
            viewGroup.removeView(recommendTaskView);
        }
    }

    /**
     * 网页报告购买/授权状态变化：重新拉取脚本信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScriptStateEvent(ScriptStateEvent event) {
        ScriptInfoManager.getInstance().fetchScriptInfo();
    }

    /**
     * Returns the activity itself as the Context the MainContract.View interface exposes.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
