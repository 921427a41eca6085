package com.veltevio.spirit.task.model;

/**
 * Holds a task group type and the honey balance. HoneyButtonHolder binds it for rows of type 103.
 */
public class ButtonState {

    private long taskType;
    private int balance;

    public long getTaskType() {
        return taskType;
    }

    public void setTaskType(long taskType) {
        this.taskType = taskType;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }
}
