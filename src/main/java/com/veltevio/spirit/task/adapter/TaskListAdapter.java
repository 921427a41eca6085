/*
 * Feeds a RecyclerList with task-page rows built from TaskEntry objects. getItemViewType turns
 * each entry's row type (101 to 104, or 106) into a view type. createHolder inflates the matching
 * layout and holder, and bindHolder hands that holder the one payload the row type selects.
 * replaceItems and appendItems change the rows and send the matching remove and insert notices.
 * onDetachedFromList releases the countdowns and EventBus registrations of attached holders.
 */
package com.veltevio.spirit.task.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltevio.spirit.R;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.task.model.TaskEntry;
import com.veltevio.spirit.task.view.HoneyButtonHolder;
import com.veltevio.spirit.task.view.TaskBannerHolder;
import com.veltevio.spirit.task.view.TaskHoneyCountHolder;
import com.veltevio.spirit.task.view.TaskTrialHolder;
import com.veltevio.spirit.task.view.TrialListItemHolder;
import com.veltevio.spirit.widget.RecyclerList;

import java.util.ArrayList;
import java.util.List;

public class TaskListAdapter extends RecyclerList.ItemAdapter {

    /**
     * The adapter's own copy of the rows; the positions the list passes in index into it.
     */
    private ArrayList<TaskEntry> items;
    private Context context;


    public TaskListAdapter(Context context, List<TaskEntry> dataList) {
        this.context = context;
        // Copying into a new ArrayList keeps later changes to the caller's list out of the
        // adapter; a null dataList throws NullPointerException here.
        items = new ArrayList<>(dataList);
    }

    @Override
    public RecyclerList.ItemHolder createHolder(ViewGroup viewGroup, int type) {
        // Each view type from getItemViewType gets its own layout, inflated without attaching it
        // to the parent so the list can place it. Any other type, such as the base default for an
        // unknown row type, gets null.
        if (type == 1001) {
            View v = LayoutInflater.from(context).inflate(R.layout.task_banner_holder, viewGroup, false);
            return new TaskBannerHolder(v);
        } else if (type == 1002) {
            View v = LayoutInflater.from(context).inflate(R.layout.task_game_trial_description, viewGroup, false);
            return new TaskTrialHolder(v);
        } else if (type == 1003) {
            View v = LayoutInflater.from(context).inflate(R.layout.task_honey_btn_layout, viewGroup, false);
            return new HoneyButtonHolder(v);
        } else if (type == 1004) {
            View v = LayoutInflater.from(context).inflate(R.layout.task_honey_count_layout, viewGroup, false);
            return new TaskHoneyCountHolder(v);
        } else if (type == 1006) {
            View v = LayoutInflater.from(context).inflate(R.layout.task_game_trial_list_item, viewGroup, false);
            return new TrialListItemHolder(v);
        }

        return null;
    }


    @Override
    public void bindHolder(RecyclerList.ItemHolder viewHolder, int position) {
        // The view type is checked again together with the holder's class, so a holder of the
        // wrong class for the row is left unbound instead of failing a cast.
        if (getItemViewType(position) == 1001 && viewHolder instanceof TaskBannerHolder) {
            ((TaskBannerHolder) viewHolder).bindBanner(items.get(position).getBanner());
        } else if (getItemViewType(position) == 1002 && viewHolder instanceof TaskTrialHolder) {
            ((TaskTrialHolder) viewHolder).bindTrial(items.get(position).getDescription());
        } else if (getItemViewType(position) == 1003 && viewHolder instanceof HoneyButtonHolder) {
            ((HoneyButtonHolder) viewHolder).bind(items.get(position).getButton());
        } else if (getItemViewType(position) == 1004 && viewHolder instanceof TaskHoneyCountHolder) {
            ((TaskHoneyCountHolder) viewHolder).bindHoneyCount(items.get(position).getHoneyCount());
        } else if (getItemViewType(position) == 1006 && viewHolder instanceof TrialListItemHolder)
            ((TrialListItemHolder) viewHolder).bind(items.get(position).getTask());

    }


    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();

        return 0;
    }


    @Override
    public int getItemViewType(int position) {
        if (items != null && items.size() > 0) {
            // Row types map to view types by adding 900: 101 gives 1001 and 106 gives 1006.
            // Unknown row types fall back to the base class's view type.
            switch (items.get(position).getType()) {
                case 101:
                    return 1001;
                case 102:
                    return 1002;
                case 103:
                    return 1003;
                case 104:
                    return 1004;
                case 106:
                    return 1006;
                default:
                    return super.getItemViewType(position);

            }

        }

        return super.getItemViewType(position);
    }

    public void replaceItems(List<TaskEntry> dataList) {
        // A null or empty list is ignored, so the old rows stay rather than the list being
        // cleared.
        if (dataList != null && dataList.size() > 0) {
            // The old size is read before clear so the removal notice covers every old row; with 3
            // old and 5 new rows this sends remove(0, 3) and then insert(0, 5).
            int itemsCount = items.size();
            items.clear();
            notifyItemsRemoved(0, itemsCount);
            items.addAll(dataList);
            notifyItemsInserted(0, dataList.size());
        }
    }


    public void appendItems(List<TaskEntry> dataList) {
        if (dataList != null && dataList.size() > 0) {
            // New rows start at the old size: 4 rows plus 2 appended sends an insert of 2 at
            // position 4.
            int itemsCount = items.size();
            items.addAll(dataList);
            notifyItemsInserted(itemsCount, dataList.size());
        }

    }

    /**
     * Only holders currently attached as children are reached. Each trial card has its countdown
     * stopped, and every holder that listens for events is released.
     */
    @Override
    public void onDetachedFromList(RecyclerList recyclerView) {

        // 停止倒计时
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerList.ItemHolder viewHolder = recyclerView.getChildHolder(recyclerView.getChildAt(i));
            if (viewHolder instanceof TrialListItemHolder) {
                Logger.debug("GPTaskBaseTaskListAdapter", "stop countdown timer");
                ((TrialListItemHolder) viewHolder).cancelCountdown();
                ((TrialListItemHolder) viewHolder).unregister();
            } else if (viewHolder instanceof HoneyButtonHolder) {
                ((HoneyButtonHolder) viewHolder).unregister();
            } else if (viewHolder instanceof TaskHoneyCountHolder) {
                ((TaskHoneyCountHolder) viewHolder).unregister();
            }

        }

        // The base class handles the detach only after every attached holder has been released.
        super.onDetachedFromList(recyclerView);
    }
}
