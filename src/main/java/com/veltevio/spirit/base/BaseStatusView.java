package com.veltevio.spirit.base;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltevio.spirit.util.AppContext;

/**
 * State pages (loading, no data, no net ...) shown in place of a content view. A subclass names
 * its layout with setLayoutId and registers one container per state in initViews. The pages are
 * built at once, with the application context, so that a new instance can be set up before it is
 * attached anywhere: attachTo puts it beside a content view, or a list shows getView() as a row.
 * State 0 (and any state without a page) means "show the content".
 */
public abstract class BaseStatusView {

    public static final int STATE_CONTENT = 0;

    // 各状态对应的页面容器
    protected SparseArray<View> views = new SparseArray<>();
    // 状态页的根布局
    protected View owner;
    protected int defaultState = STATE_CONTENT;

    private View content;
    private int state = STATE_CONTENT;

    public abstract int getDefaultState();

    protected abstract void initViews();

    protected void setLayoutId(int layoutId) {
        owner = LayoutInflater.from(AppContext.getContext()).inflate(layoutId, null, false);
        views.clear();
        initViews();
        setState(getDefaultState());
    }

    protected void addStateLayout(int state, int viewId) {
        View view = owner.findViewById(viewId);
        if (view == null) {
            throw new IllegalStateException("state layout " + state + " not found in the status view");
        }
        views.put(state, view);
    }

    /**
     * Adds the state pages to the parent right after the content view; both fill the parent and
     * only one of them shows.
     */
    public void attachTo(ViewGroup parent, View content) {
        this.content = content;
        detach();
        int index = content != null ? parent.indexOfChild(content) + 1 : parent.getChildCount();
        parent.addView(owner, Math.min(Math.max(index, 0), parent.getChildCount()),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setState(state);
    }

    /**
     * Takes the state pages out of their parent, if any.
     */
    public void detach() {
        if (owner.getParent() instanceof ViewGroup) {
            ((ViewGroup) owner.getParent()).removeView(owner);
        }
    }

    /**
     * Shows the page of the state and hides the content; a state without a page shows the
     * content instead.
     */
    public void setState(int state) {
        if (views.get(state) == null) {
            showContent();
            return;
        }
        this.state = state;
        for (int i = 0; i < views.size(); i++) {
            views.valueAt(i).setVisibility(views.keyAt(i) == state ? View.VISIBLE : View.GONE);
        }
        owner.setVisibility(View.VISIBLE);
        if (content != null) {
            content.setVisibility(View.GONE);
        }
    }

    public void showContent() {
        state = STATE_CONTENT;
        for (int i = 0; i < views.size(); i++) {
            views.valueAt(i).setVisibility(View.GONE);
        }
        owner.setVisibility(View.GONE);
        if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The root of the state pages, for a host that places it itself (a list row).
     */
    public View getView() {
        return owner;
    }
}
