package com.veltevio.spirit.task.model;

import com.veltevio.spirit.proto.TaskInfoProto;

/**
 * The taskType is the type of the task group the task came in (101 to 104), kept apart from the
 * proto's own type.
 */
public class TaskItem {

    private long taskType;
    private TaskInfoProto.Task task;

    public long getTaskType() {
        return taskType;
    }

    public void setTaskType(long taskType) {
        this.taskType = taskType;
    }

    public TaskInfoProto.Task getTask() {
        return task;
    }

    public void setTask(TaskInfoProto.Task task) {
        this.task = task;
    }
}
