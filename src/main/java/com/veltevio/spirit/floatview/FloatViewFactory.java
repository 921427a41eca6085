/*
 * Builds float windows by tag. create picks a dialog or view class from the tag and casts the
 * supplied builder to the configuration type that class needs. It then stamps the tag on the
 * result. Tags with no case produce null.
 */
package com.veltevio.spirit.floatview;

import com.veltevio.spirit.core.FloatWindowService;
import com.veltevio.spirit.window.Dialogs;
import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.FloatViewCreator;
import com.veltevio.spirit.floatdialog.CommonFloatDialog;
import com.veltevio.spirit.floatdialog.SimpleFloatDialog;
import com.veltevio.spirit.popup.PopupFloatView;
import com.veltevio.spirit.progress.ProgressFloatDialog;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.module.game.view.LoadingGameDialog;
import com.veltevio.spirit.module.game.view.VirtualEnvironmentHintDialog;
import com.veltevio.spirit.module.script.view.activity.FloatPermissionHintDialog;
import com.veltevio.spirit.module.script.view.activity.FloatWebView;

public class FloatViewFactory implements FloatViewCreator {
    @Override
    public BaseFloatView create(int floatViewTag, Dialogs.Builder builder) {

        // A null builder is replaced with an empty Dialogs.Builder, so the casts below never
        // receive null. Any cast still throws ClassCastException unless the builder's runtime type
        // matches.
        if (builder == null) {
            builder = new Dialogs.Builder();
        }
        BaseFloatView view = null;
        switch (floatViewTag) {
            case FloatWindowService.TAG_LOADING_GAME:
                view = new LoadingGameDialog(AppContext.get());
                break;
            // 默认的基于DialogConfig配置的弹出框浮窗
            case 100001:
                // Here the builder must be a Dialogs.DialogConfig; any other runtime type makes
                // the cast throw.
                view = new CommonFloatDialog(AppContext.get(),
                        (Dialogs.DialogConfig) builder);
                break;
            case FloatWindowService.TAG_VIRTUAL_ENVIRONMENT_HINT:
                view = new VirtualEnvironmentHintDialog(AppContext.get(), (Dialogs.DialogConfig) builder);
                break;
            // 加载dialog
            case 100002:
                // Tag 100002 needs a Dialogs.ProgressDialogBuilder, and tag 100003 further down
                // needs a Dialogs.WebViewConfig.
                view = new ProgressFloatDialog(AppContext.get(), (Dialogs.ProgressDialogBuilder) builder);
                break;
            case FloatWindowService.TAG_FLOAT_PERMISSION_HINT:
                view = new FloatPermissionHintDialog(AppContext.get(), (Dialogs.DialogConfig) builder);
                break;
            case 120001:
                view = new SimpleFloatDialog(AppContext.get());
                break;
            case 110003:
                view = new PopupFloatView(AppContext.get());
                break;
            case 100003:
                view = new FloatWebView(AppContext.get(), (Dialogs.WebViewConfig) builder);
                break;
            default:
                break;
        }

        // Tags with no case leave view null, so null is returned and no tag is set.
        if (view != null) {
            view.setFloatViewTag(floatViewTag);
        }
        return view;
    }
}
