/*
 * Reports task state changes to the server through TaskApi.changeTaskState and turns the answer
 * into toasts, honey balance updates and EventBus events. A successful change posts an
 * UpdateInfoHolder with the returned task, which TaskListManager uses to refresh its cache; a
 * completed task (state 3) also adds its honey count to the stored balance through HoneyManager.
 * One complete-task report is kept in pendingReport so that, after a code 1001 failure, the login
 * expiry dialog can log the user in again and resend it. requestTaskInfo queries one task and
 * applies the same balance and event steps.
 */
package com.veltevio.spirit.jb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.veltevio.spirit.R;
import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.proto.TaskInfoProto;
import com.veltevio.spirit.dialog.DialogHost;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.navigation.UpdateModels;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.spirit.ja.HoneyManager;
import com.veltevio.spirit.task.net.TaskApi;
import com.veltevio.spirit.dialog.ConfirmDialog;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.util.ContextProvider;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.log.Logger;
import org.greenrobot.eventbus.EventBus;
import com.veltevio.user.model.LogoutCallback;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.UserSession;

import java.util.ArrayList;

public class TaskReportManager {
    /**
     * Read and written only inside getInstance, which is synchronized on the class, so the
     * instance is created once.
     */
    private static TaskReportManager instance = null;
    /**
     * The loading dialog now shown, or null; only showLoading and dismissLoading write it.
     */
    private Dialog dialog;
    /**
     * At most one cached complete-task report: set in reportTaskState, dropped by
     * clearPendingReport, and resent after a successful relogin.
     */
    private PendingReport pendingReport;

    private TaskReportManager() {
    }

    public synchronized static TaskReportManager getInstance() {
        if (instance == null) {
            synchronized (TaskReportManager.class) {
                if (instance == null) {
                    instance = new TaskReportManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing for a null task or when the login uin is not positive. The loading dialog is
     * shown only when showLoading is true; dismissLoading does nothing when none is showing.
     */
    public void reportTaskState(final TaskInfoProto.Task task,
                                final TaskInfoProto.HoneyTaskState state,
                                final boolean showLoading, final FeedbackCallback callback) {
        if (task == null) {
            return;
        }
        if (UserSession.getLoginInfo().getUin() <= 0) {
            return;
        }
        if (showLoading) {
            showLoading();
        }
        //缓存完成任务的上报请求，重新登录成功后再次上报
        if (pendingReport == null && state == TaskInfoProto.HoneyTaskState.XXHoneyTaskState_CompleteTask) {
            pendingReport = new PendingReport(task, state, showLoading, callback);
        }
        // A false result means the request was not sent; that case is handled after the call.
        final boolean sent = TaskApi.changeTaskState(task.getTaskId(), state,
                0, new FeedbackCallback() {
            @Override
            public void onSuccess(NetResult netResult) {
                // Cleared before the checks below, so a failure routed from here into onFailure
                // has no pending report left to resend, even for code 1001.
                clearPendingReport();
                if (netResult == null) {
                    // onFailure(null) skips the 1001 branch and shows the generic failure toast.
                    onFailure(null);
                    return;
                }
                if (netResult.data == null) {
                    onFailure(netResult);
                    return;
                }
                ResponseMessage.Response response = (ResponseMessage.Response) netResult.data;
                if (response.getResult() != 0) {
                    // Closes the loading dialog before the server message is toasted; the caller's
                    // callback is not called on this path.
                    dismissLoading();
                    ToastUtils.show(response.getMsg());
                    // For result codes 1101 to 1105 the task is queried again so cached copies
                    // catch up; every non-zero code also posts a RemoveRecommendTaskViewEvent.
                    if (response.getResult() == 1101
                            || response.getResult() == 1102
                            || response.getResult() == 1103
                            || response.getResult() == 1104
                            || response.getResult() == 1105) {
                        requestTaskInfo(task.getTaskId(), false);
                    }
                    EventBus.getDefault().post(new UpdateModels.RemoveRecommendTaskViewEvent());
                    return;
                }
                ResponseMessage.ChangeTaskStateRes changeResponse = response.getChangeTaskStateRes();
                // A successful result without a change body is treated as a failure.
                if (changeResponse == null) {
                    onFailure(netResult);
                    return;
                }
                if (changeResponse.getTask() != null) {
                    dismissLoading();
                    TaskInfoProto.Task taskInfo = changeResponse.getTask();
                    Logger.log("GPTaskReportManager", "reportTaskState--taskId:" + taskInfo.getTaskId()
                            + "|taskName:" + taskInfo.getName()
                            + "|taskState:" + taskInfo.getState());
                    // State 3 adds the task's honey to the stored balance; for example, a stored
                    // 50 and a honeyCount of 10 give setBalance(60), which saves and notifies
                    // listeners. Type 1 swaps in the trial-task wording.
                    if (taskInfo.getState() == 3) {
                        String tips = ContextProvider.getContext().getString(R.string.gp_game_task_get_honey_by_normal_task, taskInfo.getName());
                        if (taskInfo.getType() == 1) {
                            tips = ContextProvider.getContext().getString(R.string.gp_game_task_get_honey_by_game_trial_task, taskInfo.getName());
                        }
                        HoneyManager.getInstance().setBalance(PreferenceUtils.getInt("HONEY_MONEY_BALANCE") + taskInfo.getHoneyCount());
                        ViewJumpManager.showTaskToast(ContextProvider.getContext(), tips, taskInfo.getHoneyCount(), ContextProvider.getContext().getResources().getDrawable(R.drawable.gp_game_icon_toast_honey));
                    } else if (taskInfo.getState() == 1) {
                        if (taskInfo.getType() == 3) {
                            ToastUtils.show(R.string.task_get_charge_task_success);
                        } else {
                            ToastUtils.show(R.string.gp_game_task_get_task_success_toast);
                        }
                    }
                    // Posted for every returned task state, so TaskListManager and other
                    // subscribers see the new state.
                    UpdateModels.UpdateInfoHolder holder = new UpdateModels.UpdateInfoHolder();
                    holder.updateInfo = taskInfo;
                    EventBus.getDefault().post(holder);
                }
                // The caller hears of success only after the toasts and events above.
                if (callback != null) {
                    callback.onSuccess(netResult);
                }
            }

            @Override
            public void onFailure(NetResult netResult) {
                dismissLoading();
                // Code 1001 clears the login info and asks the user to log in again; the pending
                // report is kept for the resend.
                if (netResult != null && netResult.code == 1001) {
                    UserSession.clearLoginInfo();
                    showExpireDialog();
                } else {
                    // Any other failure drops the pending report, so only an expired login leads
                    // to a resend.
                    clearPendingReport();
                    if (netResult != null && netResult.data != null) {
                        Logger.log("GPTaskReportManager", "result.data : " + netResult.data);
                        ResponseMessage.Response changeResponse = (ResponseMessage.Response) netResult.data;
                        // The server message is preferred; an empty one falls back to the generic
                        // failure text.
                        if (!TextUtils.isEmpty(changeResponse.getMsg())) {
                            ToastUtils.show(changeResponse.getMsg());
                        } else {
                            ToastUtils.show(R.string.task_get_task_failed);
                        }
                    } else {
                        ToastUtils.show(R.string.task_get_task_failed);
                    }
                }
                // Called for every failure, including code 1001, so a caller can hear of a failure
                // here and later of the resend's result through the same callback.
                if (callback != null) {
                    callback.onFailure(netResult);
                }
            }

            @Override
            public void onProgress(int progress, int progressMax) {

            }
        });
        // Not sent, so the pending report and loading dialog are undone here and a no-network
        // toast is shown.
        if (!sent) {
            clearPendingReport();
            dismissLoading();
            ToastUtils.show(R.string.common_no_net);
        }
    }


    /**
     * The dialog field holds only the latest loading dialog, shown over the top activity from
     * DialogHost; an earlier one still showing is dismissed first.
     */
    private void showLoading() {
        dismissLoading();
        Activity activity = DialogHost.getInstance().getTopActivityRef().get();
        dialog = DialogManager.showLoading(activity);
    }

    private void dismissLoading() {
        // If dismiss throws IllegalArgumentException, the stack trace is printed and the field is
        // still cleared, so a later call does not try the same dialog again.
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            if (dialog != null) {
                dialog = null;
            }
        }
    }

    /**
     * Shown after a 1001 failure; both buttons dismiss it and finish the host context when it is
     * an Activity.
     */
    private void showExpireDialog() {
        Context context = ContextProvider.getContext();
        ConfirmDialog expireDialog = new ConfirmDialog();
        expireDialog.setShowCancel(true);
        expireDialog.setTitle(context.getString(R.string.common_tips));
        expireDialog.setCancelable(false);
        expireDialog.setCancelText(context.getString(R.string.common_cancel));
        expireDialog.setOkText(context.getString(R.string.common_ok));
        expireDialog.setContent(context.getString(R.string.common_expire_msg));
        expireDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(Dialog dialog, final Context context) {
                // Login result 0 resends the cached report and posts a ControlHolder with control
                // 100; result 2 drops the cache; any other result keeps it.
                UserManager.getInstance().login(context, new LogoutCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result == 0) {
                            Logger.log("GPTaskReportManager", "login success");
                            if (pendingReport != null) {
                                Logger.log("GPTaskReportManager", "have catch");
                                // pendingReport is still set during this call, so reportTaskState
                                // does not cache it again; the resend's own callbacks clear it.
                                reportTaskState(pendingReport.task, pendingReport.state,
                                        pendingReport.showLoading, pendingReport.callback);
                            }
                            UpdateModels.ControlHolder holder = new UpdateModels.ControlHolder();
                            holder.updateControl = 100;
                            EventBus.getDefault().post(holder);
                        } else if (result == 2) {
                            clearPendingReport();
                        }
                    }
                });
                dialog.dismiss();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }

            @Override
            public void onCancel(Dialog dialog, final Context context) {
                // Cancel drops the cached report, so it is never resent.
                clearPendingReport();
                dialog.dismiss();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        DialogManager.show(expireDialog);
    }

    /**
     * 请求指定任务的信息
     */
    public void requestTaskInfo(final long taskId, final boolean isShowToast) {
        // The query API takes a list; here it holds the one id.
        ArrayList<Long> taskIds = new ArrayList<>();
        taskIds.add(taskId);
        TaskApi.queryTaskStates(taskIds, new FeedbackCallback() {
            @Override
            public void onSuccess(NetResult netResult) {
                if (netResult == null || netResult.data == null) {
                    Logger.log("GPTaskReportManager", "requestTaskInfo--result=null");
                    return;
                }
                ResponseMessage.Response response = (ResponseMessage.Response) netResult.data;
                if (response.getResult() != 0) {
                    Logger.log("GPTaskReportManager", "requestTaskInfo--error code:" + response.getResult()
                            + " | error msg:" + response.getMsg());
                    return;
                }
                ResponseMessage.TaskInfoRes infoResponse = response.getTaskInfoRes();
                if (infoResponse == null) {
                    Logger.log("GPTaskReportManager", "requestTaskInfo--response=null");
                    return;
                }
                // Only the first task of the answer is used.
                if (infoResponse.getTaskList() == null || infoResponse.getTaskCount() <= 0) {
                    return;
                }
                TaskInfoProto.Task taskInfo = infoResponse.getTask(0);
                Logger.log("GPTaskReportManager", "requestTaskInfo--taskId:" + taskInfo.getTaskId()
                        + "|taskName:" + taskInfo.getName()
                        + "|taskState:" + taskInfo.getState());
                // State 3 adds the honey to the stored balance whatever isShowToast is; the flag
                // only controls the toast, and the 1101 to 1105 path passes false.
                if (taskInfo.getState() == 3) {
                    if (isShowToast) {
                        String tips = ContextProvider.getContext().getString(R.string.gp_game_task_get_honey_by_normal_task, taskInfo.getName());
                        if (taskInfo.getType() == 1) {
                            tips = ContextProvider.getContext().getString(R.string.gp_game_task_get_honey_by_game_trial_task, taskInfo.getName());
                        }
                        ViewJumpManager.showTaskToast(ContextProvider.getContext(), tips, taskInfo.getHoneyCount(), ContextProvider.getContext().getResources().getDrawable(R.drawable.gp_game_icon_toast_honey));
                    }
                    HoneyManager.getInstance().setBalance(PreferenceUtils.getInt("HONEY_MONEY_BALANCE") + taskInfo.getHoneyCount());
                }
                // Posted for any state, so TaskListManager replaces its copy of the task.
                UpdateModels.UpdateInfoHolder holder = new UpdateModels.UpdateInfoHolder();
                holder.updateInfo = taskInfo;
                EventBus.getDefault().post(holder);
            }

            @Override
            public void onFailure(NetResult netResult) {
                // Failures are only logged, and only for code 1001; the caller is not told.
                if (netResult.code == 1001) {
                    Logger.log("GPTaskReportManager", "requestTaskInfo--no login");
                    return;
                }
            }

            @Override
            public void onProgress(int progress, int progressMax) {

            }
        });
    }

    /**
     * With nothing pending it does nothing, not even the log line.
     */
    private void clearPendingReport() {
        if (pendingReport != null) {
            pendingReport.clear();
            pendingReport = null;
            Logger.log("GPTaskReportManager", "clearCache");
        }
    }

    /**
     * Holds the arguments of one reportTaskState call, so the same call can be made again after
     * relogin.
     */
    private class PendingReport {
        private TaskInfoProto.Task task;
        private TaskInfoProto.HoneyTaskState state;
        private boolean showLoading;
        public FeedbackCallback callback;

        private PendingReport(TaskInfoProto.Task task, TaskInfoProto.HoneyTaskState state, boolean showLoading, FeedbackCallback callback) {
            this.task = task;
            this.state = state;
            this.showLoading = showLoading;
            this.callback = callback;
        }

        public void clear() {
            this.task = null;
            this.state = TaskInfoProto.HoneyTaskState.XXHoneyTaskState_NotGotTask;
            this.showLoading = false;
            this.callback = null;
        }
    }
}
