package com.veltevio.spirit.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Vertical RecyclerView list (a LinearLayoutManager is set unless the caller sets another) with an
 * adapter base, ItemAdapter, whose holders are ItemHolders.
 */
public class RecyclerList extends RecyclerView {

    public RecyclerList(Context context) {
        this(context, null);
    }

    public RecyclerList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
    }

    /**
     * The holder of an attached child view, or null for a view that is not an ItemHolder's.
     */
    public ItemHolder getChildHolder(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder instanceof ItemHolder ? (ItemHolder) holder : null;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adapter over ItemHolders. A view type that createHolder does not know (null holder) gets an
     * empty row.
     */
    public abstract static class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {

        public abstract ItemHolder createHolder(ViewGroup parent, int viewType);

        public abstract void bindHolder(ItemHolder holder, int position);

        @Override
        public final ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemHolder holder = createHolder(parent, viewType);
            if (holder == null) {
                View empty = new View(parent.getContext());
                empty.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                holder = new ItemHolder(empty);
            }
            return holder;
        }

        @Override
        public final void onBindViewHolder(ItemHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void notifyItemsRemoved(int start, int count) {
            if (count > 0) {
                notifyItemRangeRemoved(start, count);
            }
        }

        public void notifyItemsInserted(int start, int count) {
            if (count > 0) {
                notifyItemRangeInserted(start, count);
            }
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            if (recyclerView instanceof RecyclerList) {
                onDetachedFromList((RecyclerList) recyclerView);
            }
        }

        /**
         * Called when the adapter leaves a RecyclerList; subclasses release per-row work here.
         * The base has nothing of its own to release.
         */
        public void onDetachedFromList(RecyclerList list) {
        }
    }
}
