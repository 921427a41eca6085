/*
 * Wraps a row view together with the context taken from it, the item last bound, and the owning
 * adapter, which BaseRecyclerAdapter sets right after createHolder builds the holder.
 */
package com.veltevio.spirit.bj;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * Holder of one BaseRecyclerAdapter row. bind keeps the row's item; setOnClickListener makes a
 * child view report its clicks to the adapter's OnItemChildClickListener.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    protected T item;
    protected Context context;
    /**
     * Stays null for the holders the adapter builds itself (its status and footer rows), so their
     * child clicks are dropped.
     */
    private BaseRecyclerAdapter adapter;

    public BaseViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
    }

    public void bind(T item) {
        this.item = item;
    }

    void setAdapter(BaseRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * A missing child is skipped without error, so one holder class can serve layouts that lack
     * it.
     */
    protected void setOnClickListener(int viewId) {
        View view = itemView.findViewById(viewId);
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than at bind time, so it follows rows
                // that moved; NO_POSITION during a layout change drops the click.
                int position = getAdapterPosition();
                if (adapter != null && position != RecyclerView.NO_POSITION) {
                    adapter.dispatchChildClick(v, position);
                }
            }
        });
    }

    /**
     * A view that is missing or is not a TextView is left alone.
     */
    protected void setText(int viewId, String text) {
        View view = itemView.findViewById(viewId);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
