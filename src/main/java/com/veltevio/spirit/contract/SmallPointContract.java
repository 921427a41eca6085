/*
 * Defines the contract for the small float point: the presenter starts or stops the script and
 * hides the window, and the view shows loading, running or idle states.
 */
package com.veltevio.spirit.contract;

public interface SmallPointContract {

    interface View {
        // 展示正在开启动画
        void showLoading();

        // 展示运行中动画
        void showRunning();

        // 展示空闲动画
        void showIdle();

        // 显示浮窗
        void showFloatView();

        // 音量键点击时隐藏浮窗
        void hideOnVolume();

        // 脚本运行中自动隐藏浮窗
        void hideView();

        // 设置Presenter
        void setPresenter(Presenter presenter);
    }

    interface Presenter {
        // 开关脚本
        void toggleScript();

        // 隐藏浮窗
        void hideFloatWindow();
    }
}
