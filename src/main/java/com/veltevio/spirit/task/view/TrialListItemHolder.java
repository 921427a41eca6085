/*
 * Fills one trial task card: icon, tag, action button, name, description, reward and remaining
 * count, plus an optional end time and an optional countdown. bind() writes every view from a
 * TaskItem and then calls updateCountdown(), which cancels any earlier timer and starts a
 * CountDownTimer only for a task in state 1 whose deadline is less than 24 hours away. When the
 * timer finishes it asks TaskReportManager for fresh task info. An EventBus update for the same
 * task id replaces the stored task and runs bind() again. The bus subscription made in the
 * constructor is removed by unregister(), while the timer is stopped by cancelCountdown().
 */
package com.veltevio.spirit.task.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.widget.RecyclerList;
import com.veltevio.spirit.proto.TaskInfoProto;
import com.veltevio.spirit.time.TimeUtils;
import com.veltevio.spirit.jb.TaskReportManager;
import com.veltevio.spirit.view.titlebar.CircleImageView;
import com.veltevio.spirit.util.NumberFormatter;
import com.veltevio.spirit.log.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.veltevio.spirit.navigation.UpdateModels;
import com.veltevio.spirit.task.model.TaskItem;
import com.veltevio.spirit.taskutil.DefaultIconPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 试玩卡片
 */
public class TrialListItemHolder extends RecyclerList.ItemHolder {
    private Context context;

    /**
     * The item last passed to bind(). The event handler uses its task id to pick out matching
     * updates, and onFinish uses it for the refresh request.
     */
    private TaskItem trialItem;
    private CircleImageView icon;
    private ImageView tagView;
    private TaskButton actionButton;
    private TextView nameView;
    private TextView descView;
    private TextView honeyCountView;
    private TextView remainCountView;

    private TextView hourView;
    private TextView minuteView;
    private TextView secondView;
    private TextView endTimeView;
    private LinearLayout countdownLayout;

    /**
     * Two-digit strings built anew on every tick, before they are written into the three countdown
     * views.
     */
    private String hourText;
    private String minuteText;
    private String secondText;
    /**
     * At most one timer is kept per holder. updateCountdown() cancels the earlier one before it
     * may start another.
     */
    private CountDownTimer countDownTimer;
    public TrialListItemHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        icon = itemView.findViewById(R.id.task_game_trial_list_item_icon);
        tagView = itemView.findViewById(R.id.task_game_trial_list_item_tag);
        actionButton = itemView.findViewById(R.id.task_game_trial_list_item_btn);
        nameView = itemView.findViewById(R.id.task_game_trial_list_item_name);
        descView = itemView.findViewById(R.id.task_game_trial_list_item_desc);
        honeyCountView = itemView.findViewById(R.id.task_game_trial_list_item_honey_count);
        remainCountView = itemView.findViewById(R.id.task_game_trial_list_item_remain_count);
        hourView = itemView.findViewById(R.id.task_game_trial_list_item_countdown_hour);
        minuteView = itemView.findViewById(R.id.task_game_trial_list_item_countdown_min);
        secondView = itemView.findViewById(R.id.task_game_trial_list_item_countdown_sec);
        endTimeView = itemView.findViewById(R.id.task_game_trial_list_item_end_time);
        countdownLayout = itemView.findViewById(R.id.task_game_trial_list_item_countdown_layout);
        // unregister() only removes this subscription; a running timer has to be stopped
        // separately through cancelCountdown().
        EventBus.getDefault().register(this);
    }

    public void bind(TaskItem trial) {
        // On a null item or task the views keep whatever the previous bind wrote.
        if (trial == null || trial.getTask() == null) return;
        this.trialItem = trial;

        final TaskInfoProto.Task task = trial.getTask();
        // When the game icon URL gives no image, a rotating default drawable from
        // DefaultIconPicker is used instead.
        icon.setImage(
                task.getGameAction().getGame().getIconUrl(),
                DefaultIconPicker.nextDrawable()
        );

        if (task.getState() == 1){
            tagView.setVisibility(View.VISIBLE);
        }else {
            tagView.setVisibility(View.GONE);
        }

        actionButton.bindTask(task, trial.getTaskType());

        // A null or empty name is written as "" rather than skipped, so a recycled card does not
        // show the previous task's text.
        if (!TextUtils.isEmpty(task.getName())) {
            nameView.setText(task.getName());
        } else {
            nameView.setText("");
        }

        if (!TextUtils.isEmpty(task.getDesc())) {
            descView.setText(task.getDesc());
        } else {
            descView.setText("");
        }

        // Only task type 104 gets an end-time line. The end time is in seconds and is turned into
        // milliseconds, e.g. 90 s becomes 90000 ms.
        if (trial.getTaskType() == 104 && task.getEndTime() > 0){
            // formatEndTime() decides whether the year is shown, depending on whether it matches
            // the current year.
            endTimeView.setText(context.getString(R.string.task_charge_end_time, formatEndTime(task.getEndTime() * 1000)));
            endTimeView.setVisibility(View.VISIBLE);
        }else {
            endTimeView.setVisibility(View.GONE);
        }

        honeyCountView.setText(context.getString(R.string.gp_game_task_honey_count, task.getHoneyCount()));
        remainCountView.setText(context.getString(R.string.gp_game_task_remain_count, NumberFormatter.format(task.getRemainCount())));

        // Runs last, after the static fields are filled, and cancels any timer started for the
        // task bound before.
        updateCountdown(task);
    }

    private void updateCountdown(TaskInfoProto.Task task) {
        if(task == null){
            return;
        }
        // A timer of the task bound before stops here; only a task in its last 24 hours starts one.
        cancelCountdown();
        // An end time of zero or below means the task has no deadline, so no countdown is shown.
        if (task.getEndTime() <= 0) {
            //没有过期时间
            if (countdownLayout != null){
                countdownLayout.setVisibility(View.GONE);
            }
        } else {
            // The end time is in seconds and becomes milliseconds here. The 24-hour limit is
            // 86,400,000 ms, which still fits in an int. For example, a deadline 30 hours away is
            // above the limit and hides the countdown.
            final long deadline = task.getEndTime() * 1000;
            if (deadline - TimeUtils.now() > 24 * 3600 * 1000) {
                //超过24小时，不展示时间
                if (countdownLayout != null) {
                    countdownLayout.setVisibility(View.GONE);
                }
            } else {
                // A countdown is shown only for task state 1 with a deadline still in the future
                // and no more than 24 hours away. A deadline already past, or any other state,
                // hides the layout. TimeUtils.now() is read again for each check and again for the
                // timer's length.
                if(task.getState() == 1&&(deadline - TimeUtils.now())<=24 * 3600 * 1000 && (deadline - TimeUtils.now())>0){
                    //24小时以内，展示倒计时
                    if (countdownLayout != null) {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        countdownLayout.setVisibility(View.VISIBLE);
                        // Runs from now to the deadline and ticks once a second on the thread that
                        // created it.
                        countDownTimer = new CountDownTimer(deadline - TimeUtils.now(), 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Splits the remaining time into hours, minutes and seconds. For
                                // example, 3,725,000 ms gives h = 1, then 125,000 ms left over
                                // gives m = 2, then 5,000 ms gives s = 5, shown as 01:02:05.
                                // Because the total is at most 24 hours, h is never above 24.
                                int h = (int) (millisUntilFinished / (60 * 60 * 1000));
                                int m = (int) ((millisUntilFinished % (60 * 60 * 1000)) / (60 * 1000));
                                int s = (int) (((millisUntilFinished % (60 * 60 * 1000)) % (60 * 1000)) / 1000);
                                // Values below 10 get a leading zero, so each field always has at
                                // least two digits.
                                if (h < 10) {
                                    hourText = "0" + h;
                                } else {
                                    hourText = String.valueOf(h);
                                }
                                if (m < 10) {
                                    minuteText = "0" + m;
                                } else {
                                    minuteText = String.valueOf(m);
                                }
                                if (s < 10) {
                                    secondText = "0" + s;
                                } else {
                                    secondText = String.valueOf(s);
                                }
                                if (hourView != null){
                                    hourView.setText(hourText);
                                }
                                if (minuteView != null){
                                    minuteView.setText(minuteText);
                                }
                                if (secondView != null){
                                    secondView.setText(secondText);
                                }

                            }

                            @Override
                            public void onFinish() {
                                if (countdownLayout != null){
                                    countdownLayout.setVisibility(View.GONE);
                                }
                                TaskReportManager.getInstance().requestTaskInfo(trialItem.getTask().getTaskId(), false);
                            }
                        };
                        countDownTimer.start();
                    }
                }else{
                    //其他，不展示时间
                    if (countdownLayout != null){
                        countdownLayout.setVisibility(View.GONE);
                    }
                }

            }
        }
    }

    /**
     * Only stops the timer; the field keeps the stopped timer until updateCountdown() replaces it.
     */
    public void cancelCountdown(){
        if (countDownTimer != null){
            countDownTimer.cancel();
        }
    }

    /**
     * Takes epoch milliseconds and formats them in the default time zone with English locale
     * digits. A date in the current year prints without the year, for example 03-15 18:30. Any
     * other year prints with it, for example 2031-01-02 09:00.
     */
    private String formatEndTime(long endTime){
        final Calendar calendar = Calendar.getInstance();
        // The clone takes over the current calendar's time zone, so both year fields are read the
        // same way.
        final Calendar endTimeCalendar = (Calendar) calendar.clone();

        endTimeCalendar.setTimeInMillis(endTime);

        if (calendar.get(Calendar.YEAR) != endTimeCalendar.get(Calendar.YEAR)) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(new Date(endTime));
        } else {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.ENGLISH).format(new Date(endTime));

        }
    }

    public void unregister(){
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHoneyTaskEvent(final UpdateModels.UpdateInfoHolder event) {
        if (event == null || event.updateInfo == null) {
            return;
        }
        Logger.log("GPTaskGameTrialListItemHolder","taskId:"+event.updateInfo.getTaskId()+"  taskState:"+event.updateInfo.getState());

        if (trialItem == null || trialItem.getTask() == null) return;

        // Only an update for this card's task is applied. The new task replaces the stored one,
        // and bind() redraws the card and restarts the countdown from the new end time.
        if (trialItem.getTask().getTaskId() == event.updateInfo.getTaskId()) {
            trialItem.setTask(event.updateInfo);
            bind(trialItem);
        }
    }
}
