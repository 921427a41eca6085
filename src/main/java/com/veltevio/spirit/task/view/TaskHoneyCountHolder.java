/*
 * Shows one line of honey figures for a task group and keeps it current as task events arrive.
 * bindHoneyCount stores the HoneyCount it is given, and updateCountText picks the string by that
 * count's group type (100, 101, 102, or 103 and 104). onHoneyTaskEvent lowers the figures in that
 * same HoneyCount object, which the list row also holds, so the adjusted numbers survive a rebind;
 * it then redraws.
 */
package com.veltevio.spirit.task.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.veltevio.spirit.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import com.veltevio.spirit.ja.HoneyManager;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.navigation.UpdateModels;
import com.veltevio.spirit.task.model.HoneyCount;
import com.veltevio.spirit.time.TimeUtils;
import com.veltevio.spirit.util.StringUtils;
import com.veltevio.spirit.widget.RecyclerList;

/**
 * Registers on EventBus in its constructor, so every instance receives task events for all tasks
 * until unregister() is called.
 */
public class TaskHoneyCountHolder extends RecyclerList.ItemHolder {
    public TextView countText;

    private HoneyCount honeyCount;

    private Context context;

    public TaskHoneyCountHolder(View view) {
        super(view);
        context = view.getContext();
        countText = view.findViewById(R.id.task_honey_count_text);

        // 注册EventBus事件
        EventBus.getDefault().register(this);

    }

    public void bindHoneyCount(HoneyCount honeyCount) {
        // A null count leaves the previous text and the stored count unchanged.
        if (honeyCount == null)
            return;

        this.honeyCount = honeyCount;

        if (countText != null) {
            updateCountText(honeyCount);
        }

    }

    private void updateCountText(HoneyCount honeyCount) {
        if (honeyCount == null)
            return;

        // Group 101 always shows its count, and group 102 shows today's claim count only when it
        // is above zero. Group types outside 100 to 104 leave the text unchanged.
        if (honeyCount.getTaskType() == 101) {
            countText.setText(StringUtils.format(context.getString(R.string.gp_game_task_honey_count_junior_mission, honeyCount.getHoneyCount())));
        } else if (honeyCount.getTaskType() == 102) {
            if (honeyCount.getHoneyCount() > 0) {
                countText.setText(StringUtils.format(context.getString(R.string.gp_game_task_claim_honey_count_today, honeyCount.getHoneyCount())));
            } else {
                countText.setText(context.getString(R.string.gp_game_task_no_honey_count_of_experience));
            }

        } else if (honeyCount.getTaskType() == 103
                || honeyCount.getTaskType() == 104) {

            // 剩余任务次数已用完
            if (honeyCount.getRemainingCount() <= 0) {
                // For groups 103 and 104, the no-trial text appears only when both the remaining
                // count and the honey count are at most zero; every other case shows today's claim
                // count.
                if (honeyCount.getHoneyCount() > 0) {
                    countText.setText(StringUtils.format(context.getString(R.string.gp_game_task_claim_honey_count_today, honeyCount.getHoneyCount())));
                } else {
                    countText.setText(context.getString(R.string.gp_game_task_no_honey_count_of_game_trial));
                }
            } else {
                countText.setText(StringUtils.format(context.getString(R.string.gp_game_task_claim_honey_count_today, honeyCount.getHoneyCount())));
            }

        } else if (honeyCount.getTaskType() == 100) {
            // Group 100 falls back to the HoneyManager amount when its own count is not positive,
            // and to the load-failure text when both are zero or less.
            if (honeyCount.getHoneyCount() > 0) {
                countText.setText(StringUtils.format(context.getString(R.string.gp_game_task_my_task_has_claim_honey,honeyCount.getHoneyCount())));
            } else if (honeyCount.getHoneyCount() <= 0 && HoneyManager.getInstance().getHoneyData().getAmount() > 0) {
                countText.setText(StringUtils.format(context.getString(R.string.gp_game_task_my_task_no_claim_honey,HoneyManager.getInstance().getHoneyData().getAmount())));
            } else {
                countText.setText(R.string.gp_game_task_my_task_fail_to_load_claim_honey);
            }
        }
    }


    /**
     * The list adapter calls this when it is detached from its list; until then the holder keeps
     * receiving events.
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    // 任务状态改变事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHoneyTaskEvent(final UpdateModels.UpdateInfoHolder holder) {

        if (holder == null || holder.updateInfo == null)
            return;


        Logger.debug("GPTaskClaimHoneyCountHolder", "taskId:" + holder.updateInfo.getTaskId() + "  taskState:" + holder.updateInfo.getState());

        // Nothing changes until a count has been bound and the text view exists.
        if (countText != null && honeyCount != null) {
            // 非新手任务完成后，扣减蜂蜜数
            if (holder.updateInfo.getState() == 3 && honeyCount.getTaskType() != 101) {
                // An event whose task reached state 3 lowers the count by that task's honey,
                // whatever group the task came from; for example 50 with an event of 10 becomes
                // 40. A bound group 101 count is never lowered.
                honeyCount.setHoneyCount(honeyCount.getHoneyCount() - holder.updateInfo.getHoneyCount());
            } else if (honeyCount.getTaskType() == 103) {
                // 试玩任务过期或次数用完时，扣减蜂蜜数和剩余次数
                if ((holder.updateInfo.getState() == 0
                        && ((holder.updateInfo.getEndTime() != 0 && TimeUtils.currentTimeMillis() - holder.updateInfo.getEndTime() * 1000L >= 0)
                        || holder.updateInfo.getRemainCount() <= 0))
                        || (holder.updateInfo.getState() == 2
                        && (holder.updateInfo.getExpireTime() != 0 && TimeUtils.currentTimeMillis() - holder.updateInfo.getExpireTime() * 1000L >= 0))) {

                    // Only a bound group 103 count reaches this. A task back in state 0 past its
                    // end time or with no remaining count, or in state 2 past its expiry, lowers
                    // the honey by its amount and the remaining count by one. For example, honey
                    // 30 and remaining 2 with an event of 5 become 25 and 1.
                    honeyCount.setHoneyCount(honeyCount.getHoneyCount() - holder.updateInfo.getHoneyCount());
                    honeyCount.setRemainingCount(honeyCount.getRemainingCount() - 1);
                }
            }

            // 更新显示数据
            updateCountText(honeyCount);
        }

    }


}
