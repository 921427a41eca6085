/*
 * A Service that keeps one draggable point window over other apps while it lives. onStartCommand
 * shows the window. Clicks go to the presenter (toggle script, hide), which drives the view back
 * through showLoading, showRunning, showIdle, hideView and hideOnVolume. The state field outlives
 * the window: setState repaints only an open window, and a newly built window reads state in its
 * constructor. Hiding destroys the window, and the next show rebuilds it; its last position is
 * kept in static fields.
 */
package com.veltevio.spirit.floatbase;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.contract.SmallPointContract;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.presenter.SmallPointPresenter;
import com.veltevio.spirit.window.BaseFloatView;

import org.greenrobot.eventbus.EventBus;

/**
 * 小精灵浮窗服务：服务活着时，游戏上方显示一个小圆点（一个 WindowManager 窗口）。
 * 点圆点开关脚本，点“隐藏”收起浮窗（SmallPointPresenter 决定是否先弹不再提示框）；
 * 脚本事件和音量键经 Presenter 改变圆点的状态（空闲、启动中、运行中）。
 * 圆点窗口收起后即销毁，再显示时按当前状态重建。
 */
public abstract class AbstractFloatView extends Service implements SmallPointContract.View {

    private static final String TAG = "AbstractFloatView";

    /**
     * PointWindow.applyState reads these to pick background and label. Any other value is drawn as
     * idle.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_RUNNING = 2;

    // 浮窗位置，跨服务实例保留
    private static int sLastX = 0;
    /**
     * Pixel offsets from the top-left corner, because the window uses TOP|LEFT gravity. A first
     * window starts at x 0, y 200.
     */
    private static int sLastY = 200;

    /**
     * Filled only when setPresenter is called, and cleared in onDestroy. Both click handlers check
     * for null, so after that they do nothing.
     */
    private SmallPointContract.Presenter presenter;
    /**
     * Non-null only after a successful show. A refused show and closeWindow both reset it to null.
     */
    private PointWindow window;
    private int state = STATE_IDLE;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG, "onCreate");
        // The instance is not stored here; the presenter field is filled only through
        // setPresenter.
        new SmallPointPresenter(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request tries to show the window. If one is already showing, showFloatView
        // returns at once.
        showFloatView();
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // the point stays gone until the service is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        // The overlay is attached to WindowManager, not to the service, so it has to be removed
        // explicitly before the service goes.
        closeWindow();
        // The isRegistered check means unregister is called only for a presenter that EventBus
        // actually holds. Registration is not done in this class.
        if (presenter != null && EventBus.getDefault().isRegistered(presenter)) {
            EventBus.getDefault().unregister(presenter);
        }
        presenter = null;
        super.onDestroy();
    }

    /**
     * 当前状态：STATE_IDLE、STATE_LOADING 或 STATE_RUNNING
     */
    public int getState() {
        return state;
    }

    /**
     * 圆点窗口是否显示着
     */
    public boolean isFloatViewShowing() {
        return window != null && window.isShowing();
    }

    /**
     * 圆点窗口（测试用来点击），收起时为 null
     */
    public BaseFloatView getFloatWindow() {
        // Returns null rather than a closed window, so callers never get a detached view to click.
        return isFloatViewShowing() ? window : null;
    }

    @Override
    public void setPresenter(SmallPointContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showLoading() {
        setState(STATE_LOADING);
    }

    @Override
    public void showRunning() {
        setState(STATE_RUNNING);
    }

    @Override
    public void showIdle() {
        setState(STATE_IDLE);
    }

    @Override
    public void showFloatView() {
        // Keeps a second overlay from being stacked on an open one.
        if (isFloatViewShowing()) {
            return;
        }
        window = new PointWindow(this);
        // A failed show leaves window null, so isFloatViewShowing stays false and a later call can
        // try again.
        if (!window.show()) {
            Logger.log(TAG, "float window refused (no overlay permission?)");
            window = null;
        }
    }

    @Override
    public void hideOnVolume() {
        // 音量键切换：收起的圆点重新显示，显示着的收起
        Logger.log(TAG, "volume key, showing=" + isFloatViewShowing());
        if (isFloatViewShowing()) {
            closeWindow();
        } else {
            showFloatView();
        }
    }

    @Override
    public void hideView() {
        Logger.log(TAG, "hide while running");
        closeWindow();
    }

    /**
     * Does nothing when there is no window, so onDestroy, hideView and the volume toggle can all
     * call it in any order.
     */
    private void closeWindow() {
        if (window != null) {
            window.close();
            window = null;
        }
    }

    /**
     * Stores the state even with no window, so a window built later shows it. Only an existing
     * window is repainted.
     */
    private void setState(int state) {
        this.state = state;
        if (window != null) {
            window.applyState();
        }
    }

    /**
     * 圆点窗口：不抢焦点，窗口外的触摸交给下面的游戏；可拖动
     */
    private class PointWindow extends BaseFloatView {

        private final TextView button;

        PointWindow(Context context) {
            super(context);
            setContentView(R.layout.float_small_point);
            button = (TextView) findViewById(R.id.float_point_button);
            // The touch and click listeners share the button. The touch listener returns false
            // except at the end of a drag, so an ordinary tap still reaches onClick.
            button.setOnTouchListener(new DragListener());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null) {
                        presenter.toggleScript();
                    }
                }
            });
            findViewById(R.id.float_point_hide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null) {
                        presenter.hideFloatWindow();
                    }
                }
            });
            // Paints the current state at once, so a window rebuilt while a script runs shows the
            // running look rather than idle.
            applyState();
        }

        void applyState() {
            switch (state) {
                case STATE_LOADING:
                    button.setBackgroundResource(R.drawable.float_point_loading);
                    // 仍可点：授权失败时再点一次重新开始
                    button.setText(R.string.float_point_loading);
                    break;
                case STATE_RUNNING:
                    button.setBackgroundResource(R.drawable.float_point_running);
                    button.setText(R.string.float_point_running);
                    break;
                default:
                    button.setBackgroundResource(R.drawable.float_point_idle);
                    button.setText(R.string.float_point_idle);
                    break;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // These flags are assigned, not OR-ed, so any flags set in super.onStart are replaced.
            // FLAG_NOT_FOCUSABLE keeps key input with the app below. FLAG_NOT_TOUCH_MODAL passes
            // touches outside the point to the windows underneath. FLAG_LAYOUT_IN_SCREEN measures
            // x and y from the screen edge.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Restores the last dragged position, so a rebuilt window reappears where the user
            // left it.
            layoutParams.x = sLastX;
            layoutParams.y = sLastY;
        }

        @Override
        protected boolean isCancelable() {
            // Back does not close the point window, and neither does a tap outside it (below).
            return false;
        }

        @Override
        protected boolean isCanceledOnTouchOutside() {
            return false;
        }

        /**
         * 移动超过触摸阈值时拖动窗口，否则当作点击
         */
        private class DragListener implements View.OnTouchListener {
            /**
             * Raw screen coordinates are used because the window itself moves under the finger,
             * which would make view-relative coordinates drift.
             */
            private float downX;
            private float downY;
            /**
             * Window position at ACTION_DOWN. Each move sets the position to this start plus the
             * total finger offset, rather than adding up steps, so rounding errors do not
             * accumulate.
             */
            private int startX;
            private int startY;
            private boolean dragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        dragging = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        // Suppose the slop is 16 px: a 10 px wobble stays a tap. Once either
                        // offset passes 16 px, dragging latches to true, and every later move
                        // follows the finger, even one back inside the slop.
                        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                        if (dragging || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                            dragging = true;
                            layoutParams.x = startX + (int) dx;
                            layoutParams.y = startY + (int) dy;
                            // Saved on every step, so a window closed in the middle of a drag
                            // still reopens at its last place.
                            sLastX = layoutParams.x;
                            sLastY = layoutParams.y;
                            updateLayout();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            // 拖动结束不算点击
                            v.setPressed(false);
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the button's own handling run, which is what turns an
                // undragged tap into a click.
                return false;
            }
        }
    }
}
