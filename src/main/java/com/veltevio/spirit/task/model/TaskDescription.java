/*
 * Pairs a task group type with description text; TaskTrialHolder picks its title from the type and
 * shows the text.
 */
package com.veltevio.spirit.task.model;

public class TaskDescription {
    private long  taskType;
    private String description;


    public long getTaskType() {
        return taskType;
    }

    public void setTaskType(long taskType) {
        this.taskType = taskType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
