/*
 * Adds a load-more trigger to scrolling. Each scroll step downward that leaves no room to scroll
 * further looks up the nearest PullLayout ancestor and calls its startLoadMore. startLoadMore
 * ignores the call while a load is already running.
 */
package com.veltevio.spirit.pull;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewParent;

/**
 * RecyclerView for a PullLayout: when a scroll down reaches the last row it asks the enclosing
 * PullLayout to load more.
 */
public class PullRecyclerView extends RecyclerView {

    public PullRecyclerView(Context context) {
        super(context);
    }

    public PullRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // dy > 0 means moving toward the end of the list; upward scrolls never trigger a load.
        if (dy > 0 && !canScrollVertically(1)) {
            PullLayout pullLayout = findPullLayout();
            if (pullLayout != null) {
                pullLayout.startLoadMore();
            }
        }
    }

    /**
     * Walks every ancestor, not only the direct parent, so wrapper views in between are allowed;
     * returns null when none is a PullLayout.
     */
    private PullLayout findPullLayout() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof PullLayout) {
                return (PullLayout) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
