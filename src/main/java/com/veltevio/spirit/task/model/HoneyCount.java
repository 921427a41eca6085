/*
 * Honey figures for one task group: the group type, the honey count and the remaining task count.
 * TaskHoneyCountHolder reads them to pick its text and lowers them as task events arrive.
 */
package com.veltevio.spirit.task.model;

public class HoneyCount {

    private long taskType;
    private int honeyCount;

    private int remainingCount;

    public long getTaskType() {
        return taskType;
    }

    public void setTaskType(long taskType) {
        this.taskType = taskType;
    }

    public int getHoneyCount() {
        return honeyCount;
    }

    public void setHoneyCount(int honeyCount) {
        this.honeyCount = honeyCount;
    }


    public int getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(int remainingCount) {
        this.remainingCount = remainingCount;
    }
}
