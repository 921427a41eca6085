/*
 * Covers the web page screens. SimpleWebViewActivity shows the given title, loads the URL, reloads
 * and closes from its title bar, finishes with a toast on an empty link, and has a records button
 * that asks for login first; back during a full-screen video only leaves full screen. The
 * JavaScript bridges are fetched from the WebView and called directly. The buy page goes through a
 * retry screen while offline, and is refused with a dialog once the script info reports the script
 * as scheduled. Activities are built by hand from the intents the app started.
 */
package com.veltevio.spirit.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.module.account.view.activity.LoginBaseActivity;
import com.veltevio.spirit.module.common.view.activity.*;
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
import org.robolectric.shadows.ShadowToast;

public class WebPageTest extends MainTestBase {

    private static SimpleWebViewActivity page(String title, String url) {
        return open(SimpleWebViewActivity.class, new Intent(app(), SimpleWebViewActivity.class)
                .putExtra("webview_title", title).putExtra("webview_url", url));
    }

    private static <T extends Activity> T open(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static WebView webView(Activity a) {
        // The WebView is expected to be the first child of the R.id.root layout; if the layout
        // differs, the casts fail.
        return (WebView) ((ViewGroup) a.findViewById(R.id.root)).getChildAt(0);
    }

    @Test
    public void webPageAndTitleBarActions() {
        String url = StubServer.baseUrl() + "/web/faq.html";
        SimpleWebViewActivity web = page("问题", url);
        assertEquals("问题", text(web, R.id.mid_title));
        assertEquals(url, shadowOf(webView(web)).getLastLoadedUrl());
        // Loading about:blank changes the last loaded URL, so the equality after right_img2 shows
        // that the button loaded the original page again.
        webView(web).loadUrl("about:blank");
        click(web, R.id.right_img2);
        assertEquals(url, shadowOf(webView(web)).getLastLoadedUrl());
        click(web, R.id.right_img);
        assertTrue(web.isFinishing());

        // An empty URL finishes the page straight away and shows the 链接为空 toast.
        assertTrue(page("", "").isFinishing());
        assertEquals("链接为空", ShadowToast.getTextOfLatestToast());

        // On the force page, the records button is the fourth child, at index 3, of the title
        // bar's right layout.
        View records = ((ViewGroup) page("原力", StubServer.baseUrl() + "/web/force.html").findViewById(R.id.title_bar_right_layout)).getChildAt(3);
        assertEquals("原力记录", text(records));
        click(records);
        // Without login the tap opens the login screen; after login, the same tap opens the income
        // and outcome list page on the server.
        assertNotNull(startedOf(LoginBaseActivity.class));
        login();
        click(records);
        assertEquals(StubServer.baseUrl() + "/force/income_outcome_list.html",
                urlOf(SimpleWebViewActivity.class));

        // back during a full-screen video leaves full screen and keeps the page
        SimpleWebViewActivity video = page("视频", url);
        View full = new View(video);
        boolean[] hidden = {false};
        // onShowCustomView receives the full-screen view and a callback that records whether it
        // was called; back must call it, detach the view and leave the activity open.
        shadowOf(webView(video)).getWebChromeClient().onShowCustomView(full, () -> hidden[0] = true);
        video.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(full.getParent());
        assertFalse(video.isFinishing());
    }

    @Test
    public void jsBridgeAndTenginCommands() {
        SimpleWebViewActivity web = page("", StubServer.baseUrl() + "/web/buy.html");
        WebView view = webView(web);
        // The page-side bridge is fetched by its name spiritBridge and invoked with a method name,
        // an argument and a callback id.
        WebViewJsBridge.JsInterface bridge = (WebViewJsBridge.JsInterface) shadowOf(view).getJavascriptInterface("spiritBridge");
        bridge.invoke("setWebViewTitle", "网页标题", "");
        idle(100);
        assertEquals("网页标题", text(web, R.id.mid_title));
        bridge.invoke("showConfirm", "{\"title\":\"确认\",\"content\":\"继续吗\"}", "cb2");
        idle(100);
        BaseFloatView confirm = FloatViewManager.getInstance().findView(100001);
        assertEquals("继续吗", text(confirm.findViewById(R.id.common_dialog_content)));
        click(confirm.findViewById(R.id.common_dialog_btn_pos));
        // Confirming evaluates JavaScript that contains the callback id followed by "0".
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("\"cb2\",\"0\""));

        CommonWebView tengin = (CommonWebView) shadowOf(view).getJavascriptInterface("tengin");
        // onNotifyScriptState(2) must show the free-script toast, finish the page and send a
        // request of type 2 to the stub.
        tengin.onNotifyScriptState(2);
        assertEquals("该脚本为免费脚本，请直接运行。", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
        await(() -> StubServer.requestTypes().contains(2));
    }

    @Test
    public void buyPageRetryAndStoppedScript() {
        login();
        setNetwork(false);
        // Clears earlier starts, so startedOf sees only the one openBuyPage makes while offline.
        started();
        ViewJumpManager.openBuyPage(Robolectric.setupActivity(Activity.class), true);
        ScriptInfoUpdateActivity retry = open(ScriptInfoUpdateActivity.class, startedOf(ScriptInfoUpdateActivity.class));
        StateLayout state = retry.findViewById(R.id.activity_webview_state_layout);
        await(() -> state.getState() == StateLayout.State.CLICK_NO_NET);
        setNetwork(true);
        // After the network returns, tapping the state layout retries; this finishes the retry
        // screen and starts ScriptWebActivity with the script info's buy URL plus "&tab=1", which
        // the built page then loads.
        click(state.findViewById(R.id.widget_state_layout));
        Intent buy = waitStarted(ScriptWebActivity.class);
        assertTrue(retry.isFinishing());
        String url = ScriptInfoManager.getInstance().getScriptInfo().getBuyUrl() + "&tab=1";
        assertEquals(url, buy.getStringExtra("webview_url"));
        ScriptWebActivity web = open(ScriptWebActivity.class, buy);
        assertEquals(url, shadowOf(webView(web)).getLastLoadedUrl());

        // Once the server marks the script scheduled and the info is fetched again, openBuyPage
        // shows a refusal in float view 100001 and starts no buy page.
        StubServer.setScheduled(scriptId(), true);
        ScriptInfoManager.getInstance().fetchScriptInfo();
        await(() -> ScriptInfoManager.getInstance().isScheduled());
        ViewJumpManager.openBuyPage(web, false);
        BaseFloatView refused = FloatViewManager.getInstance().findView(100001);
        assertTrue(text(refused.findViewById(R.id.common_dialog_content)).startsWith("非常抱歉，该脚本已停止运营"));
        assertNull(startedOf(ScriptWebActivity.class));
    }
}
