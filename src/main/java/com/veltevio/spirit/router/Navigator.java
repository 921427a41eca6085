package com.veltevio.spirit.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.veltevio.spirit.config.WebConstants;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.window.FloatViewManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens a screen by route name. One table maps each route to its activity (by class name); a
 * route without a screen of its own goes to the part that serves it: "script_mode_setting" opens
 * the engine-mode popup (float view 110003), "income_outcome_list" opens its page in the web
 * route.
 * <p>
 * Call forms: of(route).putExtra(k, v).start(ctx), build(route).withString(k, v).navigate(ctx),
 * open(route).navigate(ctx), route(route).start(ctx), getPreference(route).setValue(ctx). A
 * context that is not an Activity starts the screen in a new task.
 */
public class Navigator {

    private static final String TAG = "Navigator";

    public static final String EXTRA_WEBVIEW_TITLE = "webview_title";
    public static final String EXTRA_WEBVIEW_URL = "webview_url";

    // 引擎模式切换弹窗的浮窗标记
    private static final int TAG_ENGINE_MODE_POPUP = 110003;
    // 原力记录页面，与原力页同目录
    private static final String INCOME_OUTCOME_PAGE = "/force/income_outcome_list.html";

    private static final Map<String, String> ROUTES = new HashMap<>();

    static {
        ROUTES.put("web", "com.veltevio.spirit.module.common.view.activity.SimpleWebViewActivity");
        ROUTES.put("web_buy", "com.veltevio.spirit.module.script.view.activity.ScriptWebActivity");
        ROUTES.put("special_no_net", "com.veltevio.spirit.module.common.view.activity.ScriptInfoUpdateActivity");
        ROUTES.put("root_tool_list", "com.veltevio.spirit.module.setting.view.activity.RootToolListActivity");
        ROUTES.put("game_library", "com.veltevio.spirit.module.game.view.activity.GameLibraryActivity");
        ROUTES.put("edit_game", "com.veltevio.spirit.module.game.view.activity.AddGameActivity");
        ROUTES.put("login_single_instance", "com.veltevio.spirit.module.account.view.activity.PhoneLoginActivity");
        ROUTES.put("income_outcome_list", ROUTES.get("web"));
    }

    private final String route;
    private final Bundle extras = new Bundle();

    private Navigator(String route) {
        this.route = route;
    }

    public static Navigator of(String route) {
        return new Navigator(route);
    }

    public static Navigator build(String route) {
        return new Navigator(route);
    }

    public static Navigator open(String route) {
        return new Navigator(route);
    }

    public static Navigator route(String route) {
        return new Navigator(route);
    }

    public static Navigator getPreference(String route) {
        return new Navigator(route);
    }

    public Navigator putExtra(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    public Navigator withString(String key, String value) {
        return putExtra(key, value);
    }

    public boolean navigate(Context context) {
        return start(context);
    }

    public boolean setValue(Context context) {
        return start(context);
    }

    /**
     * Opens the route; false when the route is unknown or its screen cannot be started.
     */
    public boolean start(Context context) {
        if (context == null) {
            Logger.warn(TAG, "no context for route " + route);
            return false;
        }
        if ("script_mode_setting".equals(route)) {
            FloatViewManager.getInstance().getController().showOnce(TAG_ENGINE_MODE_POPUP);
            return true;
        }
        if ("income_outcome_list".equals(route)) {
            String url = incomeOutcomeUrl(context);
            if (url == null) {
                Logger.warn(TAG, "no force page to take the income list from");
                return false;
            }
            extras.putString(EXTRA_WEBVIEW_URL, url);
            if (!extras.containsKey(EXTRA_WEBVIEW_TITLE)) {
                extras.putString(EXTRA_WEBVIEW_TITLE, "原力记录");
            }
        }
        String className = ROUTES.get(route);
        if (className == null) {
            Logger.warn(TAG, "unknown route " + route);
            return false;
        }
        try {
            Intent intent = new Intent(context, Class.forName(className));
            intent.putExtras(extras);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            Logger.log(TAG, "route " + route + " -> " + className);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "route " + route + " failed: " + e);
            return false;
        }
    }

    /**
     * The income/outcome page sits beside the force page that the calling web screen shows.
     */
    private static String incomeOutcomeUrl(Context context) {
        if (!(context instanceof Activity) || ((Activity) context).getIntent() == null) {
            return null;
        }
        String page = ((Activity) context).getIntent().getStringExtra(EXTRA_WEBVIEW_URL);
        if (TextUtils.isEmpty(page)) {
            return null;
        }
        int index = page.indexOf(WebConstants.FORCE_PAGE_URL);
        if (index < 0) {
            return null;
        }
        return page.substring(0, index) + INCOME_OUTCOME_PAGE;
    }
}
