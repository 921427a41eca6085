/*
 * Pairs the main screen's presenter with its view. The view gets its Presenter through
 * setPresenter and hands user actions to it, such as starting a script, contact, settings, buying
 * or the guide. The presenter pushes script info, remaining time, author text, resolution tips and
 * a recommended task back through the View methods.
 */
package com.veltevio.spirit.callback;

import android.content.Context;

import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.proto.TaskInfoProto;
import com.veltevio.spirit.view.titlebar.StateLayout;

/**
 * 主界面：Presenter 是 MainPresenter，View 是界面（MainActivity）。
 */
public interface MainContract {

    interface Presenter {

        void start();

        /**
         * 重新拉取脚本信息（无网络页点击重试也走这里）
         */
        void loadScriptInfo();

        /**
         * 开始脚本：未登录先登录，否则进游戏库
         */
        void openGameLibrary();

        void contactDeveloper();

        void joinQqGroup();

        void openSettings();

        /**
         * 获取更多时间（包月页）
         */
        void openBuyPage();

        void openGuide();

        /**
         * 激活码
         */
        void openBuyPageDirectly();

        void destroy();
    }

    interface View {

        void setPresenter(Presenter presenter);

        void showScriptInfo(ProductMessage.ScriptInfo info);

        /**
         * 按购买状态刷新剩余时间
         */
        void refreshTime();

        void showAuthorDescription(String authorDescription);

        void showResolutionTip(int width, int height, int density);

        void showRecommendTask(TaskInfoProto.Task task);

        /**
         * Gives the presenter the view's state layout, so it can switch the layout while script
         * info loads.
         */
        StateLayout getLoadingView();

        Context getContext();
    }
}
