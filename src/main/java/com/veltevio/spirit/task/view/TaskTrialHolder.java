/*
 * Shows the description card of a trial or charge task group, with a title chosen by group type
 * and the description text below it.
 */
package com.veltevio.spirit.task.view;

import android.view.View;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.task.model.TaskDescription;
import com.veltevio.spirit.util.ContextProvider;
import com.veltevio.spirit.widget.RecyclerList;

public class TaskTrialHolder extends RecyclerList.ItemHolder {

    private TextView titleText;
    private TextView contentText;

    public TaskTrialHolder(View view) {
        super(view);
        titleText = view.findViewById(R.id.task_game_trial_description_title);
        contentText = view.findViewById(R.id.task_game_trial_description_content);
    }

    public void bindTrial(TaskDescription description) {
        // A missing description or missing text leaves the card as it was last bound.
        if (description == null || description.getDescription() == null)
            return;

        // Group 103 gets the trial title and group 104 the charge title; any other type keeps the
        // old title but still sets the text.
        if (description.getTaskType() == 103) {

            titleText.setText(ContextProvider.get().getString(R.string.task_game_description_title_of_game_trial));
        } else if (description.getTaskType() == 104) {

            titleText.setText(ContextProvider.get().getString(R.string.task_game_description_title_of_charge_task));
        }

        contentText.setText(description.getDescription());

    }


}
