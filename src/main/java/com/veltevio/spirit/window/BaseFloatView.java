/*
 * Each instance owns one root FrameLayout holding a single content view. show and close keep the
 * showing and destroyed flags and report to FloatViewManager, so the manager's record of open
 * windows follows them. Subclasses change behaviour through the hooks and the cancel rules, since
 * show and close are final.
 */
package com.veltevio.spirit.window;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.veltevio.spirit.log.Logger;

/**
 * A float view is one WindowManager window. show() adds it and close() removes it for good:
 * onStart runs before the window is added (adjust layoutParams there), onShow after; onStop and
 * onDestroy run once when it is removed. Back and a touch outside the content go to
 * onBackPressed and onCancel.
 */
public abstract class BaseFloatView {

    private static final String TAG = "BaseFloatView";

    protected final Context context;
    protected final WindowManager windowManager;
    protected final WindowManager.LayoutParams layoutParams;
    // 窗口的根布局，内容放在它里面
    protected final FrameLayout rootView;
    protected View contentView;

    private final Context themedContext;
    /**
     * Set by callers and logged by the default hooks; it defaults to 0.
     */
    private int floatViewTag;
    /**
     * showing is true only between a successful addView and close. destroyed is set once and never
     * cleared, so a closed view cannot be shown again.
     */
    private boolean showing;
    private boolean destroyed;

    public BaseFloatView(Context context) {
        this.context = context;
        // Content is built on a fixed light theme rather than on the passed context's theme.
        this.themedContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.layoutParams = createLayoutParams();
        this.rootView = new RootLayout(themedContext);
    }

    private static WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From Android O apps must use TYPE_APPLICATION_OVERLAY instead of TYPE_PHONE; both need
        // the overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.format = PixelFormat.TRANSLUCENT;
        // 可获焦点才能收到返回键；不加 NOT_TOUCH_MODAL，窗口外的点击也交给这个窗口
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window wraps its content and sits at the screen centre unless a subclass changes
        // this in onStart.
        params.gravity = Gravity.CENTER;
        return params;
    }

    public void setFloatViewTag(int floatViewTag) {
        this.floatViewTag = floatViewTag;
    }

    public int getFloatViewTag() {
        return floatViewTag;
    }

    public void setContentView(int layoutId) {
        // Inflating with rootView as parent, without attaching, gives the root element
        // FrameLayout.LayoutParams built from its XML attributes.
        setContentView(LayoutInflater.from(themedContext).inflate(layoutId, rootView, false));
    }

    public void setContentView(View view) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams
                && ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
            // 窗口比内容宽时内容居中
            ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER;
        }
        // Only one content view is kept; any earlier one is removed first.
        rootView.removeAllViews();
        contentView = view;
        rootView.addView(view);
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public Context getContext() {
        return themedContext;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Adds the window (main thread). False when it was closed before or the window manager
     * refused it (no overlay permission); a refused view is destroyed.
     */
    public final boolean show() {
        if (destroyed) {
            return false;
        }
        // Calling show again while showing adds nothing and reports success.
        if (showing) {
            return true;
        }
        // onStart runs even if addView then fails. In that case close runs onDestroy but not
        // onStop, because showing was never set.
        onStart();
        try {
            windowManager.addView(rootView, layoutParams);
        } catch (RuntimeException e) {
            Logger.error(TAG, e);
            close();
            return false;
        }
        // showing is set only after addView succeeds, so close knows whether there is a window to
        // remove.
        showing = true;
        FloatViewManager.getInstance().onViewShown(this);
        // Focus on the root lets its dispatchKeyEvent receive the back key.
        rootView.requestFocus();
        onShow();
        return true;
    }

    /**
     * Removes the window and destroys the view; later calls do nothing.
     */
    public final void close() {
        if (destroyed) {
            return;
        }
        // Set before the hooks run, so a close called again from onStop or onDestroy returns at
        // once.
        destroyed = true;
        if (showing) {
            showing = false;
            try {
                // A removal failure is only logged; the view still counts as closed.
                windowManager.removeView(rootView);
            } catch (RuntimeException e) {
                Logger.error(TAG, e);
            }
            onStop();
        }
        // The manager is told on the first close even when the view was never shown.
        FloatViewManager.getInstance().onViewClosed(this);
        onDestroy();
    }

    /**
     * Applies changed layoutParams to a window that is showing.
     */
    public void updateLayout() {
        // Before show, changes to layoutParams simply wait for addView.
        if (showing) {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    protected boolean isCancelable() {
        return true;
    }

    /**
     * By default this follows isCancelable, so a view that cannot be cancelled also ignores
     * outside touches unless this is overridden.
     */
    protected boolean isCanceledOnTouchOutside() {
        return isCancelable();
    }

    // 重要浮窗不随 hide() 收起
    public boolean isImportant() {
        return false;
    }

    protected void onBackPressed() {
        if (isCancelable()) {
            onCancel();
        }
    }

    protected void onCancel() {
        close();
    }

    public void onStart() {
        Logger.log(TAG, "start float view " + floatViewTag);
    }

    public void onShow() {
        Logger.log(TAG, "show float view " + floatViewTag);
    }

    public void onStop() {
        Logger.log(TAG, "stop float view " + floatViewTag);
    }

    public void onDestroy() {
        Logger.log(TAG, "destroy float view " + floatViewTag);
    }

    /**
     * Window root: hands back and outside touches to the float view, and re-lays out on rotation.
     */
    private class RootLayout extends FrameLayout {

        RootLayout(Context context) {
            super(context);
            // Being focusable in touch mode lets the requestFocus in show succeed after touch
            // input, so back keys reach this view.
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Acts only on the release of a press that was not cancelled, so one back press
                // gives one call.
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    onBackPressed();
                }
                // Back is consumed either way, so content views never see it.
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // ACTION_OUTSIDE comes for touches beyond the window, through
            // FLAG_WATCH_OUTSIDE_TOUCH. A DOWN inside the window but beside the content, such as
            // in the margin of a MATCH_PARENT window, counts as outside too.
            boolean outside = ev.getActionMasked() == MotionEvent.ACTION_OUTSIDE
                    || (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOutsideContent(ev));
            if (outside) {
                if (isCanceledOnTouchOutside()) {
                    onCancel();
                }
                // The outside DOWN is consumed even when the view stays open.
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }

        private boolean isOutsideContent(MotionEvent ev) {
            // With no content the root itself is the bounds, so only ACTION_OUTSIDE can count.
            // Right and bottom are exclusive: for content spanning x 100 to 300, x = 300 is
            // outside.
            View target = contentView != null ? contentView : this;
            float x = ev.getX();
            float y = ev.getY();
            return x < target.getLeft() || y < target.getTop() || x >= target.getRight() || y >= target.getBottom();
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Re-applies layoutParams so the window is laid out again for the new screen size.
            updateLayout();
        }
    }
}
