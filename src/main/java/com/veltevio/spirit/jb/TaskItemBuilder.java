/*
 * Turns a task group response into the ordered TaskEntry rows for a task list screen. When isGoing
 * is false, header rows come first: one built from the first banner (101), a description row if
 * the text is non-empty (102), a button row with the stored honey balance (103) and a honey count
 * row (104). After them comes one 106 row per task, but only when the group type is 103. For
 * example, isGoing false, type 103, a banner, a description and two tasks give entries 101, 102,
 * 103, 104, 106, 106.
 */
package com.veltevio.spirit.jb;

import android.text.TextUtils;

import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.proto.TaskInfoProto;
import com.veltevio.spirit.task.model.ButtonState;
import com.veltevio.spirit.task.model.HoneyCount;
import com.veltevio.spirit.task.model.TaskDescription;
import com.veltevio.spirit.task.model.TaskEntry;
import com.veltevio.spirit.task.model.TaskItem;
import com.veltevio.spirit.task.view.TaskBannerHolder;
import com.veltevio.spirit.prefs.PreferenceUtils;

import java.util.ArrayList;

public class TaskItemBuilder {

    public static ArrayList<TaskEntry> buildItems(boolean isGoing,
                                                  ResponseMessage.TaskListRes taskGroup,
                                                  long taskType) {
        // A null group gives null rather than an empty list, so callers must handle null as well
        // as an empty result.
        if (taskGroup == null) {
            return null;
        }
        ArrayList<TaskEntry> items = new ArrayList<>();
        if (!isGoing) {
            //====增加banner====
            if (taskGroup.getBannerList() != null && taskGroup.getBannerCount() > 0) {
                TaskEntry entry = new TaskEntry(101);
                TaskBannerHolder.BannerData model = new TaskBannerHolder.BannerData();
                // Only the first banner is used, however many the response holds.
                model.setInfo(taskGroup.getBanner(0));
                entry.setBanner(model);
                items.add(entry);
            }

            //====如果有任务说明，增加任务说明item====
            if (!TextUtils.isEmpty(taskGroup.getDescription())) {
                TaskDescription model = new TaskDescription();
                model.setTaskType(taskType);
                model.setDescription(taskGroup.getDescription());
                TaskEntry descriptionEntry = new TaskEntry(102);
                descriptionEntry.setDescription(model);
                items.add(descriptionEntry);
            }
            //====增加按钮状态item（带蜂蜜余额）===
            ButtonState buttonModel = new ButtonState();
            buttonModel.setTaskType(taskType);
            buttonModel.setBalance(PreferenceUtils.getInt("HONEY_MONEY_BALANCE"));
            TaskEntry buttonEntry = new TaskEntry(103);
            buttonEntry.setButton(buttonModel);
            items.add(buttonEntry);
            //====增加蜂蜜数量item
            HoneyCount model = new HoneyCount();
            model.setTaskType(taskType);
            // Group type 101 shows the special honey count; every other type shows the regular
            // one.
            if (taskType == 101L) {
                model.setHoneyCount(taskGroup.getSpecialHoneyCount());
            } else {
                model.setHoneyCount(taskGroup.getHoneyCount());
            }
            model.setRemainingCount(taskGroup.getRemainingCount());
            TaskEntry honeyCountEntry = new TaskEntry(104);
            honeyCountEntry.setHoneyCount(model);
            items.add(honeyCountEntry);
        }
        //=====任务列表item=======
        if (taskGroup.getTaskList() == null || taskGroup.getTaskList().size() <= 0) {
            return items;
        }
        for (int i = 0; i < taskGroup.getTaskList().size(); i++) {
            TaskInfoProto.Task taskModel = taskGroup.getTaskList().get(i);
            TaskItem task = new TaskItem();
            // Each row carries the group's type, not the task's own type; the 103 check below
            // depends on it.
            task.setTaskType(taskType);
            task.setTask(taskModel);
            TaskEntry entry = null;
            // 只有类型 103 的任务组生成任务列表项
            if (taskType == 103L) {
                entry = new TaskEntry(106);
            }

            if (entry != null) {
                entry.setTask(task);
                items.add(entry);
            }
        }
        return items;
    }
}
