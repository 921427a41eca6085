package com.veltevio.spirit.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.module.account.view.activity.LoginBaseActivity;
import com.veltevio.spirit.module.common.view.activity.ScriptInfoUpdateActivity;
import com.veltevio.spirit.module.common.view.activity.SimpleWebViewActivity;
import com.veltevio.spirit.module.script.view.activity.ScriptWebActivity;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.spirit.view.titlebar.StateLayout;
import com.veltevio.spirit.web.WebViewJsBridge;
import com.veltevio.spirit.widget.statusview.CommonWebView;
import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.FloatViewManager;
import com.veltevio.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WebPageTest extends MainTestBase {

    private static Intent page(Class<?> activity, String title, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra("webview_title", title).putExtra("webview_url", url);
    }

    private static <T extends Activity> T open(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static View find(View root, Class<?> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(String.valueOf(((TextView) root).getText())))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static WebView webView(Activity a) {
        return (WebView) find(a.findViewById(R.id.view_web), WebView.class, null);
    }

    @Test
    public void webPageLoadsItsUrlWithTitleBarActions() {
        String url = StubServer.baseUrl() + "/web/faq.html";
        SimpleWebViewActivity web = open(SimpleWebViewActivity.class, page(SimpleWebViewActivity.class, "问题", url));
        assertEquals("问题", text(web, R.id.mid_title));
        assertEquals(url, shadowOf(webView(web)).getLastLoadedUrl());
        webView(web).loadUrl("about:blank");
        click(web.findViewById(R.id.right_img2));
        assertEquals(url, shadowOf(webView(web)).getLastLoadedUrl());
        click(web.findViewById(R.id.right_img));
        assertTrue(web.isFinishing());

        SimpleWebViewActivity empty = open(SimpleWebViewActivity.class, page(SimpleWebViewActivity.class, "", ""));
        assertTrue(empty.isFinishing());
        assertEquals("链接为空", ShadowToast.getTextOfLatestToast());

        SimpleWebViewActivity force = open(SimpleWebViewActivity.class,
                page(SimpleWebViewActivity.class, "原力", StubServer.baseUrl() + "/web/force.html"));
        View records = find(force.findViewById(R.id.title_bar), TextView.class, "原力记录");
        started();
        click(records);
        assertNotNull(startedOf(LoginBaseActivity.class));
        login();
        click(records);
        assertEquals(StubServer.baseUrl() + "/force/income_outcome_list.html",
                startedOf(SimpleWebViewActivity.class).getStringExtra("webview_url"));
    }

    @Test
    public void jsBridgeAndTenginCommandsActOnThePage() {
        SimpleWebViewActivity web = open(SimpleWebViewActivity.class,
                page(SimpleWebViewActivity.class, "", StubServer.baseUrl() + "/web/buy.html"));
        WebView view = webView(web);
        WebViewJsBridge.JsInterface bridge = (WebViewJsBridge.JsInterface) shadowOf(view).getJavascriptInterface("spiritBridge");
        bridge.invoke("setWebViewTitle", "网页标题", "");
        bridge.invoke("showToast", "你好", "");
        bridge.invoke("query", "", "cb1");
        idle(100);
        assertEquals("网页标题", text(web, R.id.mid_title));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("cb1"));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("showConfirm"));

        bridge.invoke("showConfirm", "{\"title\":\"确认\",\"content\":\"继续吗\"}", "cb2");
        idle(100);
        BaseFloatView confirm = FloatViewManager.getInstance().findView(100001);
        assertEquals("继续吗", text(confirm.findViewById(R.id.common_dialog_content)));
        click(confirm.findViewById(R.id.common_dialog_btn_pos));
        String answer = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"cb2\",\"0\""));

        CommonWebView tengin = (CommonWebView) shadowOf(view).getJavascriptInterface("tengin");
        tengin.onCopyText("复制我");
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制我", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tengin.onNotifyScriptState(2);
        assertEquals("该脚本为免费脚本，请直接运行。", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
        assertTrue(waitFor(() -> StubServer.requestTypes().contains(2), 10000));
    }

    @Test
    public void buyPageReloadsMissingInfoAndRefusesAStoppedScript() {
        login();
        setNetwork(false);
        Activity host = Robolectric.setupActivity(Activity.class);
        started();
        ViewJumpManager.openBuyPage(host, true);
        ScriptInfoUpdateActivity retry = open(ScriptInfoUpdateActivity.class, startedOf(ScriptInfoUpdateActivity.class));
        StateLayout state = retry.findViewById(R.id.activity_webview_state_layout);
        assertTrue(waitFor(() -> state.getState() == StateLayout.State.CLICK_NO_NET, 5000));
        setNetwork(true);
        click(state.findViewById(R.id.widget_state_layout));
        Intent[] buy = new Intent[1];
        assertTrue(waitFor(() -> (buy[0] = startedOf(ScriptWebActivity.class)) != null, 10000));
        assertTrue(retry.isFinishing());
        String url = ScriptInfoManager.getInstance().getScriptInfo().getBuyUrl() + "&tab=1";
        assertEquals(url, buy[0].getStringExtra("webview_url"));
        ScriptWebActivity web = open(ScriptWebActivity.class, buy[0]);
        assertEquals(url, shadowOf(webView(web)).getLastLoadedUrl());

        StubServer.setScheduled(scriptId(), true);
        ScriptInfoManager.getInstance().fetchScriptInfo();
        assertTrue(waitFor(() -> ScriptInfoManager.getInstance().isScheduled(), 10000));
        ViewJumpManager.openBuyPage(web, false);
        BaseFloatView refused = FloatViewManager.getInstance().findView(100001);
        assertTrue(text(refused.findViewById(R.id.common_dialog_content)).startsWith("非常抱歉，该脚本已停止运营"));
        assertNull(startedOf(ScriptWebActivity.class));
    }

    private static String text(View v) {
        return String.valueOf(((TextView) v).getText());
    }
}
