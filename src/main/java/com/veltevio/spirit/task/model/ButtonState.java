package com.veltevio.spirit.task.model;

/**
 * Holds a task id and a state number. HoneyButtonHolder binds it for rows of type 103.
 */
public class ButtonState {

    private long taskId;
    private int state;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
