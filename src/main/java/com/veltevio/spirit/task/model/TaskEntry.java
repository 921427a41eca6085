/*
 * One row of the task list. The type, fixed at construction, decides which single payload
 * TaskListAdapter binds: 101 banner, 102 description, 103 button state, 104 honey count, 106 task
 * item. The adapter never reads the payloads a row type does not use, and any left unset stay
 * null.
 */
package com.veltevio.spirit.task.model;

import com.veltevio.spirit.task.view.TaskBannerHolder;

public class TaskEntry {

    private TaskBannerHolder.BannerData banner;
    private TaskDescription description;
    private ButtonState button;
    private HoneyCount honeyCount;
    private TaskItem task;

    /**
     * There is no setter, so a row cannot change its kind after it is created.
     */
    private int type;


    public TaskEntry(int type) {
        this.type = type;
    }

    public TaskBannerHolder.BannerData getBanner() {
        return banner;
    }

    public void setBanner(TaskBannerHolder.BannerData banner) {
        this.banner = banner;
    }

    public TaskDescription getDescription() {
        return description;
    }

    public void setDescription(TaskDescription description) {
        this.description = description;
    }

    public ButtonState getButton() {
        return button;
    }

    public void setButton(ButtonState button) {
        this.button = button;
    }

    public HoneyCount getHoneyCount() {
        return honeyCount;
    }

    public void setHoneyCount(HoneyCount honeyCount) {
        this.honeyCount = honeyCount;
    }

    public TaskItem getTask() {
        return task;
    }

    public void setTask(TaskItem task) {
        this.task = task;
    }

    public int getType() {
        return type;
    }
}
