package com.veltevio.spirit.task.model;

import com.veltevio.spirit.proto.TaskInfoProto;

/**
 * The taskId field is stored apart from the proto's own task id. Neither setter updates the other,
 * so the two can disagree.
 */
public class TaskItem {

    private long taskId;
    private TaskInfoProto.Task task;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public TaskInfoProto.Task getTask() {
        return task;
    }

    public void setTask(TaskInfoProto.Task task) {
        this.task = task;
    }
}
