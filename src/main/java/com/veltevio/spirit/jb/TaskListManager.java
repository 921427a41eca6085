/*
 * Caches tasks by task id in a concurrent map, filled from task list responses and from task
 * update events. Two FeedbackCallback fields, junior and experience, hand successful list
 * responses to handleTaskResponse and differ only in their log text; their failures change
 * nothing. The constructor registers the single instance with EventBus, so each UpdateInfoHolder
 * posted on the bus, such as those sent by TaskReportManager, replaces the cached copy of that
 * task on the main thread. A later entry for the same id always overwrites the earlier one.
 */
package com.veltevio.spirit.jb;

import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.proto.TaskInfoProto;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.navigation.UpdateModels;
import com.veltevio.spirit.log.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理已经请求到的任务列表(新手任务、体验任务)
 * 包括 请求做成功后把结果存下来、维护缓存数据的最新状态
 */
public class TaskListManager {
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully built instance.
     */
    private static volatile TaskListManager instance;
    // 保存所有的任务<taskId -taskInfo>
    private ConcurrentHashMap<Long, TaskInfoProto.Task> taskMap;

    /**
     * On success merges the response into taskMap and logs the resulting size; onFailure does
     * nothing, so the cache keeps its old entries.
     */
    private FeedbackCallback junior = new FeedbackCallback() {
        @Override
        public void onSuccess(NetResult netResult) {
            handleTaskResponse(netResult);
            Logger.log("GPTaskListManager", "juniorTask map size = " + taskMap.size());
        }

        @Override
        public void onProgress(int progress, int progressMax) {
        }

        @Override
        public void onFailure(NetResult netResult) {
        }
    };

    /**
     * Same handling as junior, with a different log label.
     */
    private FeedbackCallback experience = new FeedbackCallback() {
        @Override
        public void onSuccess(NetResult netResult) {
            handleTaskResponse(netResult);
            Logger.log("GPTaskListManager", "experience map size = " + taskMap.size());
        }

        @Override
        public void onProgress(int progress, int progressMax) {
        }

        @Override
        public void onFailure(NetResult netResult) {
        }
    };


    private TaskListManager() {
        taskMap = new ConcurrentHashMap<>();
        // Registering here means the instance starts receiving UpdateInfoHolder events as soon as
        // getInstance first creates it.
        EventBus.getDefault().register(this);
    }

    public static TaskListManager getInstance() {
        if (instance == null) {
            synchronized (TaskListManager.class) {
                if (instance == null) {
                    instance = new TaskListManager();
                }
            }
        }
        return instance;
    }

    private void putTask(TaskInfoProto.Task task) {
        // Null tasks are skipped, since ConcurrentHashMap throws on a null value.
        if (task == null || taskMap == null) {
            return;
        }
        taskMap.put(task.getTaskId(), task);
    }

    public void putTasks(List<TaskInfoProto.Task> list) {
        if (list == null || list.size() <= 0 || taskMap == null) {
            return;
        }
        for (TaskInfoProto.Task task : list) {
            putTask(task);
        }
    }

    /**
     * Stops with only a log on a null result, on code 1001, or on a non-zero result code; the map
     * changes only when the result is 0 and a task list is present.
     */
    private void handleTaskResponse(NetResult netResult) {
        if (netResult == null) {
            Logger.log("GPTaskListManager", "handleResSuccess--result=null");
            return;
        }
        if (netResult.code == 1001) {
            Logger.log("GPTaskListManager", "handleResSuccess--no login");
            return;
        }
        ResponseMessage.Response response = (ResponseMessage.Response) netResult.data;
        if (response.getResult() != 0) {
            Logger.log("GPTaskListManager", "requestTaskInfo--error code:" + response.getResult() + " | error msg:" + response.getMsg());
            return;
        }

        ResponseMessage.TaskListRes taskInfoList = response.getTaskListRes();
        if (taskInfoList == null) {
            Logger.log("GPTaskListManager", "handleResSuccess--response=null");
            return;
        }
        // Merged directly rather than through putTask; each task replaces any entry with the same
        // id, and cached tasks missing from the response stay.
        for (TaskInfoProto.Task task : taskInfoList.getTaskList()) {
            taskMap.put(task.getTaskId(), task);
        }
    }

    /**
     * Runs on the main thread, so each posted holder replaces the cached copy of its task and
     * taskMap follows state changes reported by TaskReportManager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHoneyTaskEvent(UpdateModels.UpdateInfoHolder holder) {
        if (holder == null) {
            return;
        }
        Logger.log("GPTaskListManager", "taskId:" + holder.updateInfo.getTaskId() + "  taskState:" + holder.updateInfo.getState());
        putTask(holder.updateInfo);
    }
}
