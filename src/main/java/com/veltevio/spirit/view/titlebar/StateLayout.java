/*
 * Switches a frame between a loading indicator, a hidden state and an icon-plus-text panel for no
 * network, a failed request and empty data. Each show method posts its work to a Handler on the
 * context's main looper, so the state field and the view visibility change later on the UI thread,
 * in call order, not when the method returns. Every posted switch first tells the listener
 * STATE_CHANGE; a tap on the panel then reports the state current at that moment, so the caller
 * can react per state. Construction inflates the children and posts showNone, so a new layout
 * starts hidden.
 */
package com.veltevio.spirit.view.titlebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.log.Logger;

/**
 * <p>
 * Description : 状态控制
 * </p>
 */
public class StateLayout extends FrameLayout implements View.OnClickListener {
    /**
     * Written only inside posted runnables, so it lags behind show calls until the main looper
     * runs them; starts as CLICK_NONE.
     */
    private State state = State.CLICK_NONE;
    private LinearLayout contentLayout;
    private ImageView iconView;
    private TextView textView;
    private LoadingView loadingView;
    private OnStateChangeListener stateListener;
    private Handler handler;
    /**
     * Set by setNoDataWording; zero means showNoData falls back to the default no-data string.
     */
    private int noDataWordingRes;
    /**
     * Zero means showNoData falls back to the default no-data icon.
     */
    private int noDataIconRes;

    /**
     * Skips readAttributes, so a layout built in code keeps the inflated layout's own icon and
     * text.
     */
    public StateLayout(Context context) {
        super(context);
        initViews(context);
    }

    public StateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        readAttributes(context, attrs);
    }

    public StateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        readAttributes(context, attrs);
    }

    /**
     * Runs after initViews because it writes into iconView and textView found there; an id of 0
     * means the attribute was absent, so the inflated defaults stay. A later showNoNet, showNoData
     * or showNoDataWording overwrites these values.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.StateLayout);

        //get text
        int textId = typedArray.getResourceId(R.styleable.StateLayout_stateLayoutHintText, 0);
        if (textId != 0) {
            textView.setText(textId);
        }

        //get icon
        int iconId = typedArray.getResourceId(R.styleable.StateLayout_stateLayoutIcon, 0);
        if (iconId != 0) {
            iconView.setImageResource(iconId);
        }

        // Returns the TypedArray to the framework for reuse; it must not be read after this.
        typedArray.recycle();
    }

    private void initViews(Context context) {
        // Passing this as root attaches the inflated children directly to the frame, which is why
        // findViewById works on this right after.
        LayoutInflater.from(context).inflate(R.layout.widget_state_layout, this);
        contentLayout = findViewById(R.id.widget_state_layout);
        iconView = findViewById(R.id.widget_state_layout_icon);
        textView = findViewById(R.id.widget_state_layout_text);
        loadingView = findViewById(R.id.widget_state_layout_loading);
        // Taps on the panel go to onClick, which reports the current state to the listener.
        if (contentLayout != null) {
            contentLayout.setOnClickListener(this);
        }

        // Uses the context's main looper rather than the calling thread's, so show calls made from
        // any thread apply their view changes on the UI thread.
        this.handler = new Handler(context.getMainLooper());
        // Posted like every switch, so the frame stays visible until the looper runs it.
        this.showNone();
    }

    /**
     * Hides the panel and shows the loading view; the listener hears STATE_CHANGE before the views
     * change.
     */
    public void showLoading() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = State.CLICK_LOADING;
                if (stateListener != null) {
                    stateListener.onStateChanged(State.STATE_CHANGE);
                }
                if (contentLayout != null) {
                    contentLayout.setVisibility(View.GONE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                setVisibility(VISIBLE);
            }
        });
    }

    public void showNoNet() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = State.CLICK_NO_NET;
                if (stateListener != null) {
                    stateListener.onStateChanged(State.STATE_CHANGE);
                }
                if (iconView != null) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.common_icon_no_net);
                }
                if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(R.string.state_no_net);
                }
                if (contentLayout != null) {
                    contentLayout.setVisibility(View.VISIBLE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Example: after setNoDataWording(W) with noDataIconRes still 0, the panel shows the default
     * no-data icon above string W.
     */
    public void showNoData() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = State.CLICK_NO_DATA;
                if (stateListener != null) {
                    stateListener.onStateChanged(State.STATE_CHANGE);
                }
                if (iconView != null) {
                    iconView.setVisibility(View.VISIBLE);
                    if (noDataIconRes != 0) {
                        iconView.setImageResource(noDataIconRes);
                    } else {
                        iconView.setImageResource(R.drawable.common_icon_no_data);
                    }
                }
                if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
                    if (noDataWordingRes != 0) {
                        textView.setText(noDataWordingRes);
                    } else {
                        textView.setText(R.string.state_no_data);
                    }
                }
                if (contentLayout != null) {
                    contentLayout.setVisibility(View.VISIBLE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Uses wordingRes for this call only and leaves noDataWordingRes unchanged; the icon is always
     * the default no-data one. wordingRes must be a valid string id, since setText resolves it as
     * a resource.
     */
    public void showNoDataWording(final int wordingRes) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = State.CLICK_NO_DATA;
                if (stateListener != null) {
                    stateListener.onStateChanged(State.STATE_CHANGE);
                }
                if (iconView != null) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.common_icon_no_data);
                }
                if (textView != null) {
                    textView.setVisibility(VISIBLE);
                    textView.setText(wordingRes);
                }
                if (contentLayout != null) {
                    contentLayout.setVisibility(View.VISIBLE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Reuses the no-network icon and string but does not touch the icon and text visibility, so
     * those children keep whatever visibility they last had.
     */
    public void showRequestFailed() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = State.CLICK_REQUEST_FAILED;
                if (stateListener != null) {
                    stateListener.onStateChanged(State.STATE_CHANGE);
                }
                if (iconView != null) {
                    iconView.setImageResource(R.drawable.common_icon_no_net);
                }
                if (textView != null) {
                    textView.setText(R.string.state_no_net);
                }
                if (contentLayout != null) {
                    contentLayout.setVisibility(View.VISIBLE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Marks the loading view visible, but setVisibility(GONE) on the frame hides it along with
     * everything else.
     */
    public void showNone() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = State.CLICK_NONE;
                if (stateListener != null) {
                    stateListener.onStateChanged(State.STATE_CHANGE);
                }
                if (contentLayout != null) {
                    contentLayout.setVisibility(View.GONE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                setVisibility(GONE);
            }
        });
    }

    /**
     * Only stored; it takes effect at the next showNoData, not at showNoDataWording.
     */
    public void setNoDataWording(int wordingRes) {
        noDataWordingRes = wordingRes;
    }

    /**
     * Removes every child of the panel, icon and text views included, and puts the given view in
     * their place; this runs at once rather than posted, so it must be called on the UI thread.
     */
    public void setNoDataView(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view);
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public StateLayout setOnStateChangeListener(OnStateChangeListener listener) {
        this.stateListener = listener;
        return this;
    }

    /**
     * Reports the state at tap time, for example CLICK_NO_NET once showNoNet has run; it is never
     * STATE_CHANGE, because state is only assigned CLICK_ values.
     */
    @Override
    public void onClick(View v) {
        Logger.log("StateLayout", "StateLayout@onClick--state" + state);
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }

    /**
     * May return the previous state if called right after a show method, before its posted
     * runnable has run.
     */
    public State getState() {
        return state;
    }

    /**
     * Receives STATE_CHANGE on every posted switch and a CLICK_ value on each panel tap, both on
     * the main thread.
     */
    public interface OnStateChangeListener {
        void onStateChanged(State state);
    }

    /**
     * STATE_CHANGE is only passed to the listener and is never stored in state.
     */
    public enum State {
        // loading状态
        CLICK_LOADING,
        // 空状态
        CLICK_NONE,
        // 无网络
        CLICK_NO_NET,
        // 加载失败
        CLICK_REQUEST_FAILED,
        // 无数据
        CLICK_NO_DATA,
        // 状态切换回调
        STATE_CHANGE,
    }

}
