/*
 * Keeps a balance line and a refresh icon in step with the user's stored balance. A click on the
 * icon starts an endless spin and asks AppInitializer for a new balance. User state changes and
 * EventBus events rewrite the text from the HONEY_MONEY_BALANCE preference. Some of them also set
 * refreshStopped, and the spin's repeat callback reads that flag to end the spin. The constructor
 * subscribes to both sources, so unregister() must be called when the holder is dropped.
 */
package com.veltevio.spirit.task.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.widget.RecyclerList;
import com.veltevio.spirit.base.AppInitializer;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.prefs.PreferenceUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.veltevio.spirit.navigation.UpdateModels;
import com.veltevio.spirit.task.model.ButtonState;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.UserStateListener;

/**
 * Balance row with a refresh button. The constructor registers it both as a UserManager listener
 * and as an EventBus subscriber, until unregister() is called.
 */
public class HoneyButtonHolder extends RecyclerList.ItemHolder  implements View.OnClickListener,UserStateListener {
    public TextView myHoneyText;
    public ImageView refreshButton;
    private long taskType;
    /**
     * Shared between the click handler, the three event callbacks and the animation listener. It
     * is true once a stop was asked for and false again at each new click.
     */
    private boolean refreshStopped = false;
    public HoneyButtonHolder(View itemView) {
        super(itemView);
        myHoneyText = itemView.findViewById(R.id.task_honey_btn_layout_my_honey);
        refreshButton = itemView.findViewById(R.id.task_honey_btn_layout_refresh);
        // Both registrations hold a reference to this holder until unregister() removes them.
        UserManager.getInstance().registerStateListener(this);
        EventBus.getDefault().register(this);
    }

    /**
     * The ButtonState's balance is shown, and its task type is stored in taskType.
     */
    public void bind(ButtonState buttonState){
        if (buttonState == null) return;
        myHoneyText.setText(itemView.getContext().getString(R.string.gp_game_task_my_honey, buttonState.getBalance()));
        // The click listener is only attached here, so the icon does nothing until a non-null
        // ButtonState has been bound.
        refreshButton.setOnClickListener(this);
        taskType = buttonState.getTaskType();
    }

    public void unregister() {
        UserManager.getInstance().unregisterStateListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // The flag is cleared before the spin starts, so a stop left over from an earlier refresh
        // cannot end the new spin at its first turn.
        switch (view.getId()){
            case R.id.task_honey_btn_layout_refresh :
                refreshStopped = false;
                startRefreshAnimation();
                AppInitializer.requestBalanceRefresh();
                break;
            default:
                break;
        }
    }

    private void startRefreshAnimation() {
        // Turns once around the icon's own centre (0.5 of its width and height) every 800 ms,
        // linearly and without end. The only way it stops is the check in onAnimationRepeat, so a
        // stop request takes effect at the next full turn, up to 800 ms later.
        Animation rotate = new RotateAnimation(0.0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // 设置动画持续周期
        rotate.setDuration(800);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // The flag is checked only at the turn boundary, so the icon always finishes its
                // current turn before it stops.
                if (refreshStopped) {
                    animation.cancel();
                }
            }
        });
        if(refreshButton!=null){
            refreshButton.startAnimation(rotate);
        }
    }

    @Override
    public void onUserStateChanged(final int state) {
        Logger.log("GPTaskHoneyBtnHolder","onUserStateChange--state:"+state);

        // Only state 3 changes anything: the text is reloaded from the preference and the spin is
        // asked to stop.
        if (state == 3) {
            if (myHoneyText != null) {
                Logger.log("GPTaskHoneyBtnHolder","onUserStateChange--honey:"+PreferenceUtils.getInt("HONEY_MONEY_BALANCE"));
                myHoneyText.setText(itemView.getContext().getString(R.string.gp_game_task_my_honey,PreferenceUtils.getInt("HONEY_MONEY_BALANCE")));
                refreshStopped = true;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHoneyTaskEvent(final UpdateModels.UpdateInfoHolder event) {
        if (event == null || event.updateInfo == null) {
            return;
        }
        Logger.log("GPTaskHoneyBtnHolder","taskId:"+event.updateInfo.getTaskId()+"  taskState:"+event.updateInfo.getState());

        // State 3 reloads the text from the preference but leaves refreshStopped alone, so an
        // event handled here does not end a running spin.
        if (event.updateInfo.getState() == 3) {
            //蜜豆更新
            myHoneyText.setText(itemView.getContext().getString(R.string.gp_game_task_my_honey,PreferenceUtils.getInt("HONEY_MONEY_BALANCE")));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestResultEvent(final UpdateModels.ControlHolder event) {
        if (event == null){
            return;
        }
        // A failed balance refresh and control value 103 end the spin at the next turn boundary.
        switch (event.updateControl){
            case AppInitializer.BALANCE_REFRESH_FAILED:
            case 103:
                refreshStopped = true;
                break;
        }
    }
}
