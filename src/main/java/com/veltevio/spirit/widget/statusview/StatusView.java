/*
 * Status overlay for CommonWebView on top of BaseStatusView. initViews registers one layout per
 * numbered state (1 loading, 2 no data, 3 no network, 4 load failed, 5 not logged in), gives the
 * refresh and login buttons a pressed and normal gradient, and sends the login button to the login
 * route. setStateListener then replaces both button handlers so that presses report state 3 or 5
 * to the listener instead. setNoDataResId and setNoDataText change the message in the no-data
 * layout; all of these need the layouts that initViews registered.
 */
package com.veltevio.spirit.widget.statusview;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.base.BaseStatusView;
import com.veltevio.spirit.drawable.GradientDrawableBuilder;
import com.veltevio.spirit.router.Navigator;

public class StatusView extends BaseStatusView {

    private StateListener stateListener;

    public interface StateListener {
      void onStateAction(int state);
    }
    public StatusView() {
        setLayoutId(R.layout.view_state);
    }

    @Override
    public int getDefaultState() {
        return defaultState;
    }

    @Override
    protected void initViews() {
        // 状态: 1-加载中，2-无数据，3-无网络，4-加载失败，5-未登录
        addStateLayout(4, R.id.layout_load_filed);
        addStateLayout(1, R.id.layout_loading);
        addStateLayout(2, R.id.layout_no_data);
        addStateLayout(3, R.id.layout_no_net);

        addStateLayout(5, R.id.layout_no_login);

        // views.get(n) returns the layout added for state n above; only the refresh and login
        // buttons get the gradient.
        setButtonBackground(views.get(3).findViewById(R.id.button_refresh));
        setButtonBackground(views.get(5).findViewById(R.id.button_go_to_login));
        // Replaced if setStateListener is called later.
        views.get(5).findViewById(R.id.button_go_to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.open("login_single_instance").navigate(owner.getContext());
            }
        });
    }

    protected void setButtonBackground(View button) {
        // The pressed entry comes first because StateListDrawable uses the first matching entry,
        // and the empty state set below matches everything.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new GradientDrawableBuilder(owner.getContext())
                .setRounded(true)
                .setGradient(true)
                .setStartColor("#6d56f2")
                .setEndColor("#a860f4"));
        drawable.addState(new int[]{}, new GradientDrawableBuilder(owner.getContext())
                .setRounded(true)
                .setGradient(true)
                .setStartColor("#796df5")
                .setEndColor("#bf7af7"));

        button.setBackgroundDrawable(drawable);
    }

    public void setNoDataResId(int resId) {
        // Reads the string through the owner's resources, so the overlay must already be attached.
        setNoDataText(owner.getResources().getString(resId));
    }

    public void setNoDataText(String text) {
        TextView textView = views.get(2).findViewById(R.id.text_no_data);
        textView.setText(text);
    }

    public void setStateListener(final StateListener listener) {
        stateListener = listener;
        // The login button now reports state 5 to the listener and no longer opens the login route
        // directly.
        views.get(5).findViewById(R.id.button_go_to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStateAction(5);
            }
        });
        views.get(3).findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStateAction(3);
            }
        });
    }

}
