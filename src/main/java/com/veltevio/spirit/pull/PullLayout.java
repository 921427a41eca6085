/*
 * Handles pulling with three states (idle, pulling, refreshing) plus the loadingMore and
 * noMoreData flags. onInterceptTouchEvent decides on each move whether to take over the gesture.
 * Once pulling, onTouchEvent turns the finger distance into offset, and release either starts a
 * refresh or closes the header. setOffset moves the header and content together, and animateOffset
 * drives it for the snap back or the refreshing rest position. Header and footer are built in the
 * constructor but added as children only by attachParts, from onFinishInflate or
 * onAttachedToWindow. onViewAdded takes the first other child as the content view.
 */
package com.veltevio.spirit.pull;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.util.ScreenUtils;

/**
 * Pull-to-refresh and load-more container around one scrolling content view (its first child,
 * e.g. a PullRecyclerView).
 * <p>
 * Pulling the content down from its top shows a header; let go past the header's height and the
 * layout refreshes: the header stays and PullCallback.onRefresh is called until finishRefresh or
 * resetRefresh. Reaching the end of the content (a scroll or an upward drag at the bottom) shows
 * a footer and calls PullCallback.onLoadMore until finishLoadMore; finishLoadMoreWithNoData keeps
 * a "no more" footer and stops loading more until the next refresh.
 */
public class PullLayout extends FrameLayout {

    private static final String TAG = "PullLayout";

    /**
     * Idle allows a new pull or load-more; pulling means the gesture is owned here; refreshing
     * holds the header open until finishRefresh or resetRefresh.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_REFRESHING = 2;

    private PullCallback pullCallback;
    private View content;
    private final TextView header;
    private final TextView footer;
    private final int headerHeight;
    private final int touchSlop;

    private int state = STATE_IDLE;
    private boolean loadingMore = false;
    private boolean noMoreData = false;
    /**
     * Reset when a pull starts, so offset counts from that point and not from the finger-down
     * point.
     */
    private float downY;
    /**
     * Pixels the header and content are shifted down: 0 when closed, headerHeight while
     * refreshing.
     */
    private float offset;
    /**
     * Kept so that a new animation can cancel a running one before it starts.
     */
    private ValueAnimator animator;

    public PullLayout(Context context) {
        this(context, null);
    }

    public PullLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 56dp sets the header height, the footer height and the release-to-refresh threshold.
        headerHeight = ScreenUtils.dp2px(context, 56.0F);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(Color.parseColor("#666666"));
        header.setText("下拉刷新");

        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(Color.parseColor("#666666"));
        footer.setBackgroundColor(Color.parseColor("#F2F2F2"));
        footer.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        attachParts();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // With layout XML the content is inflated before onFinishInflate adds the header and
        // footer, so it is the first child seen here.
        if (content == null && child != header && child != footer) {
            content = child;
        }
    }

    private void attachParts() {
        // attachParts runs on both inflate and attach; the parent checks keep header and footer
        // from being added twice.
        if (header.getParent() == null) {
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
            // Starts one full height above the top, so the header is hidden until offset grows.
            header.setTranslationY(-headerHeight);
        }
        if (footer.getParent() == null) {
            addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.BOTTOM));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachParts();
    }

    public void setPullCallback(PullCallback callback) {
        this.pullCallback = callback;
    }

    public boolean isRefreshing() {
        return state == STATE_REFRESHING;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * Refresh done: the header goes away and loading more is allowed again.
     */
    public void finishRefresh() {
        header.setText("刷新完成");
        // A refresh clears the end-of-list state, so load-more works again on the reloaded data.
        noMoreData = false;
        footer.setVisibility(GONE);
        closeHeader();
    }

    /**
     * Puts the header back without a result.
     */
    public void resetRefresh() {
        closeHeader();
    }

    public void finishLoadMore() {
        loadingMore = false;
        // The no-more footer stays visible; only the loading footer is hidden.
        if (!noMoreData) {
            footer.setVisibility(GONE);
        }
    }

    public void finishLoadMoreWithNoData() {
        loadingMore = false;
        noMoreData = true;
        footer.setText("没有更多了");
        footer.setVisibility(VISIBLE);
    }

    /**
     * Starts loading more unless a refresh or a load is running or the end was reached.
     */
    public void startLoadMore() {
        // A refresh or an active pull blocks loading more, and without a callback there is no one
        // to load, so nothing happens.
        if (loadingMore || noMoreData || state != STATE_IDLE || pullCallback == null) {
            return;
        }
        loadingMore = true;
        footer.setText("正在加载…");
        footer.setVisibility(VISIBLE);
        Logger.log(TAG, "load more");
        pullCallback.onLoadMore(this);
    }

    private void startRefresh() {
        state = STATE_REFRESHING;
        header.setText("正在刷新…");
        // The offset is moved to headerHeight so the header stays fully shown while the refresh
        // runs.
        animateOffset(headerHeight);
        Logger.log(TAG, "refresh");
        if (pullCallback != null) {
            pullCallback.onRefresh(this);
        }
    }

    private void closeHeader() {
        state = STATE_IDLE;
        animateOffset(0);
    }

    private boolean contentAtTop() {
        // A missing content view counts as at the top but never at the bottom, so pulling still
        // works and load-more cannot start.
        return content == null || !content.canScrollVertically(-1);
    }

    private boolean contentAtBottom() {
        return content != null && !content.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - downY;
                // A pull starts only on a downward drag beyond the touch slop, while idle and not
                // loading, with the content at its top. Returning true routes the rest of the
                // gesture to onTouchEvent.
                if (dy > touchSlop && state == STATE_IDLE && !loadingMore && contentAtTop()) {
                    state = STATE_PULLING;
                    // Re-basing here stops the header jumping by the slop distance that was
                    // already dragged.
                    downY = ev.getY();
                    return true;
                }
                // An upward drag at the bottom only starts loading more; the event is not
                // intercepted, so the content keeps scrolling.
                if (dy < -touchSlop && contentAtBottom()) {
                    startLoadMore();
                }
                break;
            }
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state != STATE_PULLING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // 阻尼：手指移动距离的一半
                setOffset(Math.max(0, (ev.getY() - downY) / 2f));
                // With the half-distance damping and a 168px header, the label switches once the
                // finger has moved 336px past the pull start.
                header.setText(offset >= headerHeight ? "松开刷新" : "下拉刷新");
                return true;
            case MotionEvent.ACTION_UP:
                // Releasing at or beyond the threshold refreshes; releasing short of it animates
                // back to 0.
                if (offset >= headerHeight) {
                    startRefresh();
                } else {
                    closeHeader();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                closeHeader();
                return true;
            default:
                // Every other action is consumed while pulling, so it does not fall through to
                // children.
                return true;
        }
    }

    private void setOffset(float value) {
        offset = value;
        // At offset 0 the header sits at -headerHeight (hidden); at offset 84 with a 168px header
        // it sits at -84, half shown.
        header.setTranslationY(value - headerHeight);
        if (content != null) {
            content.setTranslationY(value);
        }
    }

    private void animateOffset(float target) {
        if (animator != null) {
            animator.cancel();
        }
        // Starting from the current offset avoids a jump when a running animation or a drag is cut
        // short.
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
