/*
 * Draws the action button of one honey task and carries out its actions. bindTask stores the proto
 * task and its group type. renderState then chooses the text, background, clickability and done
 * icon from expiry, end time, remaining count, task state (0 to 3) and group type. A tap goes
 * through performAction, where state 0 or 2 asks TaskReportManager for a state change and state 1
 * downloads or launches the game. Task events with the same task id replace the stored task and
 * redraw it.
 */
package com.veltevio.spirit.task.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.download.DownloadListener;
import com.veltevio.spirit.download.DownloadManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import com.veltevio.spirit.launcher.AppLauncher;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.navigation.UpdateModels;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.proto.TaskInfoProto;
import com.veltevio.spirit.jb.TaskReportManager;
import com.veltevio.spirit.time.TimeUtils;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.NetworkUtils;
import com.veltevio.spirit.util.PackageUtils;
import com.veltevio.spirit.util.ToastUtils;

import java.io.File;

public class TaskButton extends FrameLayout implements View.OnClickListener {

    /**
     * Used for inflating the layout, for the network check and for the install checks.
     */
    private Context context;
    private TextView actionText;
    private ImageView doneIcon;

    /**
     * Replaced as a whole by onHoneyTaskEvent when an event carries the same task id; taskType is
     * set only by bindTask.
     */
    private TaskInfoProto.Task task;
    private long taskType;

    public TaskButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }


    public TaskButton(Context context) {
        super(context);
        this.context = context;
        initView();
    }


    public TaskButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }


    /**
     * Every constructor registers the view here; onDetachedFromWindow unregisters it and
     * onAttachedToWindow registers it again.
     */
    private void initView() {
        // 注册EventBus事件
        EventBus.getDefault().register(this);

        // Passing this view as root attaches the layout's views as children of this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.task_button, this);

        actionText = findViewById(R.id.task_btn_text);
        // Only the text view takes taps; the done icon and the frame do not get this listener.
        if (actionText != null)
            actionText.setOnClickListener(this);

        doneIcon = findViewById(R.id.task_btn_done);
    }


    public void bindTask(TaskInfoProto.Task task, long taskType) {
        this.task = task;
        this.taskType = taskType;
        // Drawing happens at once; a null task returns early and leaves the view as it was.
        renderState();

    }

    /**
     * The checks run in order and the first match wins: expired, then ended, then no remaining
     * capacity, and only then the state switch.
     */
    private void renderState() {
        if (task == null) {
            return;
        }

        Logger.debug("GPTaskButton", "task id:" + task.getTaskId());
        Logger.debug("GPTaskButton", "task name:" + task.getName());
        Logger.debug("GPTaskButton", "task state:" + task.getState());
        Logger.debug("GPTaskButton", "task remainCount:" + task.getRemainCount());
        Logger.debug("GPTaskButton", "task endTime:" + task.getEndTime());


        // 过期任务
        if (task.getExpireTime() != 0 && TimeUtils.currentTimeMillis() - (task.getExpireTime() * 1000) >= 0 && task.getState() != 3) {
            // expireTime is in seconds and is scaled by 1000 to compare with the millisecond
            // clock, so 100 becomes 100000. A zero expireTime skips this check, and a task in
            // state 3 is never shown as expired.
            if (actionText != null) {
                actionText.setVisibility(VISIBLE);
                actionText.setText(R.string.gp_game_task_btn_state_of_expire);
                actionText.setBackgroundResource(R.drawable.common_button_gray);
                // Taps are turned off here, and a later render in state 0 or 1 sets clickable back
                // to true.
                actionText.setClickable(false);
            }
            if (doneIcon != null) {
                doneIcon.setVisibility(GONE);
            }


            // Returning here keeps the later checks from overwriting the expired look.
            return;
        }

        // 任务已结束（已过截止时间且未完成）
        if (task.getState() != 2
                && task.getState() != 3
                && task.getEndTime() != 0 && TimeUtils.currentTimeMillis() - (task.getEndTime() * 1000) >= 0) {

            // Tasks in state 2 or 3 skip this check, so a finished task can still be claimed after
            // its end time unless it has also expired.
            if (actionText != null) {
                actionText.setVisibility(VISIBLE);
                actionText.setText(R.string.gp_game_task_btn_state_of_finish);
                actionText.setBackgroundResource(R.drawable.common_button_gray);
                actionText.setClickable(false);
            }
            if (doneIcon != null) {
                doneIcon.setVisibility(GONE);
            }

            return;
        }


        // 付费任务和试玩任务(任务次数0 && 未领取)
        if (task.getRemainCount() <= 0 && task.getState() == 0
                && (taskType == 103
                || taskType == 104)) {
            // Only groups 103 and 104 in state 0 get here. For example, remainCount 0, state 0 and
            // group 103 shows the no-capacity text, while group 101 or 102 with the same values
            // falls through to the switch.
            if (actionText != null) {
                actionText.setVisibility(VISIBLE);
                actionText.setText(R.string.gp_game_task_btn_state_of_no_capacity_task);
                actionText.setBackgroundResource(R.drawable.common_button_gray);
                actionText.setClickable(false);
            }
            if (doneIcon != null) {
                doneIcon.setVisibility(GONE);
            }


            return;
        }


        // There is no default branch, so any other state leaves the view as the last render drew
        // it.
        switch (task.getState()) {
            case 0:
                if (actionText != null) {
                    actionText.setVisibility(VISIBLE);
                    actionText.setBackgroundResource(R.drawable.common_button_blue);
                    actionText.setClickable(true);

                    // 仅新手任务显示"去完成"
                    if (this.taskType == 101) {
                        actionText.setText(R.string.gp_game_task_btn_state_of_to_do_task);
                    } else {
                        actionText.setText(R.string.gp_game_task_btn_state_of_get_task);
                    }
                }
                if (doneIcon != null) {
                    doneIcon.setVisibility(GONE);
                }

                break;
            case 1:
                if (actionText != null) {
                    actionText.setVisibility(VISIBLE);

                    // 新手任务显示"去完成"，其他显示"下载／打开"
                    if (this.taskType == 101) {
                        actionText.setText(R.string.gp_game_task_btn_state_of_to_do_task);
                        actionText.setBackgroundResource(R.drawable.common_button_blue);
                        actionText.setClickable(true);
                    } else {
                        // The package name comes from the task's game action, and the text follows
                        // whether that app is installed; performAction makes the same check on a
                        // tap.
                        if (PackageUtils.isInstalled(context, task.getGameAction().getGame().getAppInfo().getPackageName())) {
                            actionText.setText(R.string.common_open);
                        } else {
                            actionText.setText(R.string.common_download);
                        }

                        actionText.setBackgroundResource(R.drawable.common_button_blue);
                        actionText.setClickable(true);
                    }
                }

                // 隐藏完成图标
                if (doneIcon != null) {
                    doneIcon.setVisibility(GONE);
                }


                break;

            case 2:
                if (actionText != null) {
                    actionText.setVisibility(VISIBLE);

                    // 显示"进行中"
                    if (this.taskType == 102) {
                        // A group 102 task in state 2 takes no tap, which matches performAction
                        // sending nothing for it.
                        actionText.setText(R.string.gp_game_task_btn_state_of_processing_task);
                        actionText.setBackgroundResource(R.drawable.common_button_blue);
                        actionText.setClickable(false);
                    } else {
                        // Every other group in state 2 can claim its honey with an orange button.
                        actionText.setText(R.string.gp_game_task_btn_state_of_get_honey);
                        actionText.setBackgroundResource(R.drawable.gp_game_btn_orange_selector);
                        actionText.setClickable(true);
                    }

                }

                // 隐藏完成图标
                if (doneIcon != null) {
                    doneIcon.setVisibility(GONE);
                }

                break;
            case 3:
                // 隐藏按钮文字
                if (actionText != null) {
                    // With the text gone there is nothing left to tap in state 3.
                    actionText.setVisibility(GONE);
                }

                // 显示完成图标
                if (doneIcon != null) {
                    doneIcon.setVisibility(VISIBLE);
                }

                break;

        }// end switch
    }


    @Override
    public void onClick(View v) {
        // Without a network, a toast is shown and nothing else happens.
        if (!NetworkUtils.isAvailable(context)) {
            ToastUtils.show(R.string.common_no_net);
            return;
        }

        performAction();
    }

    /**
     * State 0 asks for GotTask in groups 102 to 104, and state 2 asks for ClaimHoney in groups
     * 101, 103 and 104. State 0 in group 101, state 2 in group 102 and state 3 send nothing. State
     * 1 never reports; it starts a download or launches the app.
     */
    private void performAction() {
        if (task == null)
            return;

        TaskInfoProto.HoneyTaskState targetState = null;

        // Init
        if (task.getState() == 0) {
            if (this.taskType == 102
                    || this.taskType == 103
                    || this.taskType == 104) {
                targetState = TaskInfoProto.HoneyTaskState.XXHoneyTaskState_GotTask;
            }

        }
        // Finished
        else if (task.getState() == 2) {
            if (this.taskType == 101
                    || this.taskType == 103
                    || this.taskType == 104) {

                targetState = TaskInfoProto.HoneyTaskState.XXHoneyTaskState_ClaimHoney;
            }

        }
        // Got task
        else if (task.getState() == 1) {
            if (!PackageUtils.isInstalled(context, task.getGameAction().getGame().getAppInfo().getPackageName())) {
                startDownload(task.getGameAction());
            } else {
                AppLauncher.launch(task.getGameAction().getGame().getAppInfo().getPackageName());
            }
        }


        if (targetState != null) {

            // The network is checked again right before reporting.
            if (!NetworkUtils.isAvailable(context)) {
                ToastUtils.show(R.string.common_no_net);
                return;
            }

            // Only success is handled; failure and progress are ignored.
            TaskReportManager.getInstance().reportTaskState(task, targetState, true, new FeedbackCallback() {
                @Override
                public void onSuccess(NetResult reply) {
                    try {
                        // Reacts only for groups 103 and 104 when the returned task is in state 1:
                        // if the app is installed, the button redraws from the stored task, and
                        // otherwise the download starts. Any exception while reading the reply,
                        // including the cast of reply.data, is caught and printed.
                        if (((taskType == 103) || (taskType == 104))
                                && reply != null && reply.data != null && ((ResponseMessage.Response) reply.data).getChangeTaskStateRes() != null &&
                                ((ResponseMessage.Response) reply.data).getChangeTaskStateRes().getTask() != null && ((ResponseMessage.Response) reply.data).getChangeTaskStateRes().getTask().getState() == 1) {
                            if (PackageUtils.isInstalled(context, task.getGameAction().getGame().getAppInfo().getPackageName())) {
                                renderState();
                            } else {
                                startDownload(task.getGameAction());
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onProgress(int current, int total) {
                }

                @Override
                public void onFailure(final NetResult reply) {
                }
            });


        }
    }

    /**
     * A null action does nothing. Otherwise the download goes to SpiritStorageConfig.downloadDir
     * with the game's name, icon, the APK MIME type and a failure message. On success the file at
     * the returned path goes to AppLauncher.install; failure and progress are ignored.
     */
    private void startDownload(final BannerProto.GameAction action) {
        if (action == null) {
            return;
        }

        DownloadManager.getInstance().startDownload(
                action.getGame().getAppInfo().getDownloadInfo().getUrl(),
                SpiritStorageConfig.downloadDir,
               action.getGame().getAppInfo().getAppName(),
                action.getGame().getIconUrl(),
                "application/vnd.android.package-archive",
                AppContext.get().getString(R.string.main_text_hint_download_fail),
                new DownloadListener() {
                    @Override
                    public void onSuccess(final String path) {
                        AppLauncher.install(AppContext.get(), new File(path));
                    }

                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onProgress(int current, int total) {
                    }
                });
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // initView has already registered this view, and EventBus register throws for a subscriber
        // that is already registered, so this only registers again after a detach.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // 注销EventBus事件
        EventBus.getDefault().unregister(this);
    }

    // 任务状态改变事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHoneyTaskEvent(final UpdateModels.UpdateInfoHolder holder) {

        // Runs on the main thread so it can redraw views. Every registered button receives every
        // task event and keeps only the one whose task id matches its own.
        if (holder == null || holder.updateInfo == null)
            return;


        Logger.debug("GPTaskButton", "taskId:" + holder.updateInfo.getTaskId() + "  taskState:" + holder.updateInfo.getState());

        if (task != null && holder.updateInfo != null
                && task.getTaskId() == holder.updateInfo.getTaskId()) {

            Logger.debug("GPTaskButton", "task btn state:" + holder.updateInfo.getState());
            // 更新任务状态
            task = holder.updateInfo;
            // The event's task replaces the stored one, so later taps use its state as well.
            renderState();
        }

    }


}
