/*
 * Screen that lists honey tasks. It sets its title from an intent extra, shows a loading dialog
 * and asks the server for the task list. Each callback first returns early if the activity is
 * finishing or destroyed, and then dismisses the dialog. On success the tasks are cached in
 * TaskListManager and turned into rows for the adapter. On failure a toast shows the server
 * message or a generic text.
 */
package com.veltevio.spirit.module.task.view.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.veltevio.spirit.R;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.jb.TaskItemBuilder;
import com.veltevio.spirit.jb.TaskListManager;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.task.adapter.TaskListAdapter;
import com.veltevio.spirit.task.model.TaskEntry;
import com.veltevio.spirit.task.net.TaskApi;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.widget.RecyclerList;

import java.util.ArrayList;
import java.util.List;

/**
 * 蜂蜜任务列表：标题取自 INTENT_KEY_TASK_TITLE，行由任务列表应答（cmd 20）经 TaskItemBuilder 生成。
 * 应答里的任务只有试玩组（103）会成为卡片，所以整页按试玩组建行。
 */
public class TaskListActivity extends LoadingActivity {

    private static final String TAG = "TaskListActivity";
    /**
     * Optional title passed in by the caller; when it is missing or empty, R.string.task_title is
     * used.
     */
    public static final String INTENT_KEY_TASK_TITLE = "INTENT_KEY_TASK_TITLE";
    /** 试玩任务组 */
    private static final long TASK_GROUP_GAME_TRIAL = 103L;

    private RecyclerList taskList;
    private TaskListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);

        TitleBar titleBar = findViewById(R.id.task_list_title_bar);
        String title = getIntent().getStringExtra(INTENT_KEY_TASK_TITLE);
        if (TextUtils.isEmpty(title)) {
            titleBar.setTitle(R.string.task_title);
        } else {
            titleBar.setTitle(title);
        }
        titleBar.setLeftImage(R.drawable.common_icon_title_bar_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        taskList = findViewById(R.id.task_list_recycler);
        // The adapter starts with an empty list and is only filled once a successful answer
        // arrives.
        adapter = new TaskListAdapter(this, new ArrayList<TaskEntry>());
        taskList.setAdapter(adapter);

        loadTaskList();
    }

    private void loadTaskList() {
        // Every path that follows dismisses this dialog: either one of the callbacks, or the check
        // on sent when the request was never sent.
        showLoadingDialog();
        boolean sent = TaskApi.queryTaskList(new FeedbackCallback() {
            @Override
            public void onSuccess(NetResult netResult) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoadingDialog();
                // On success, data holds the message parsed for this request type, which for this
                // request is a ResponseMessage.Response.
                ResponseMessage.Response response = netResult == null ? null : (ResponseMessage.Response) netResult.data;
                // A transport-level success still counts as failure if the answer's own result is
                // not 0 or if it carries no task list part.
                if (response == null || response.getResult() != 0 || !response.hasTaskListRes()) {
                    Logger.log(TAG, "task list failed: " + (response == null ? "no answer" : response.getResult() + " " + response.getMsg()));
                    showFailure(response == null ? null : response.getMsg());
                    return;
                }
                ResponseMessage.TaskListRes group = response.getTaskListRes();
                // 缓存这批任务，之后的状态变化由任务事件更新
                TaskListManager.getInstance().putTasks(group.getTaskList());
                // Only tasks in group 103 become rows, so the logged task count can be larger than
                // the row count.
                List<TaskEntry> items = TaskItemBuilder.buildItems(false, group, TASK_GROUP_GAME_TRIAL);
                Logger.log(TAG, "task list: " + group.getTaskCount() + " tasks, " + (items == null ? 0 : items.size()) + " rows");
                adapter.replaceItems(items);
            }

            @Override
            public void onFailure(NetResult netResult) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoadingDialog();
                Logger.log(TAG, "task list failed: " + netResult);
                // A failed request may still carry a parsed answer when the server sent a payload
                // with its error. Its message is then shown; otherwise the generic text is shown.
                if (netResult != null && netResult.data instanceof ResponseMessage.Response) {
                    showFailure(((ResponseMessage.Response) netResult.data).getMsg());
                } else {
                    showFailure(null);
                }
            }
        });
        // A false return means the request was not queued and no callback will come, so the dialog
        // has to be closed here.
        if (!sent) {
            dismissLoadingDialog();
            ToastUtils.show(R.string.common_no_net);
        }
    }

    private void showFailure(String msg) {
        // An empty server message falls back to the generic load-failure string.
        if (TextUtils.isEmpty(msg)) {
            ToastUtils.show(R.string.task_list_load_failed);
        } else {
            ToastUtils.show(msg);
        }
    }

    @Override
    protected void onDestroy() {
        // 换下适配器，卡片的倒计时停掉并退订任务事件
        if (taskList != null) {
            // The adapter is detached before super.onDestroy so that it is released while the
            // activity is still alive.
            taskList.setAdapter(null);
        }
        super.onDestroy();
    }
}
