/*
 * Robolectric tests for MainActivity, driven against StubServer through helpers inherited from
 * MainTestBase. They cover: filling the screen after a no-network reload, remaining time following
 * trial and purchase data and a bridge call from the buy page, login prompts and double back to
 * exit, what each button opens, the root-only resolution tip, the recommended-task card, and the
 * loading state taking touches. Tests change shared state such as the login, the server base, the
 * network and RootChecker.SU_PATHS. Helpers such as refetch, assertLoginDialog and touch collect
 * the repeated steps.
 */
package com.veltevio.spirit.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.webkit.WebView;
import android.widget.ImageView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.ServerEnvironment;
import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.helper.DurationFormatter;
import com.veltevio.spirit.module.account.view.activity.LoginBaseActivity;
import com.veltevio.spirit.module.common.view.activity.SimpleWebViewActivity;
import com.veltevio.spirit.module.game.view.activity.GameLibraryActivity;
import com.veltevio.spirit.module.script.view.activity.*;
import com.veltevio.spirit.module.setting.view.activity.SettingActivity;
import com.veltevio.spirit.module.task.view.activity.TaskListActivity;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.script3.*;
import com.veltevio.spirit.tools.RootChecker;
import com.veltevio.spirit.view.titlebar.StateLayout;
import com.veltevio.spirit.web.WebViewJsBridge;
import com.veltevio.stubserver.StubServer;
import com.veltevio.user.model.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.*;

public class MainScreenTest extends MainTestBase {

    @Test
    public void mainScreenFilledAfterNoNetReload() {
        // The network is turned off before the activity is built, so the first load ends in the
        // CLICK_NO_NET state.
        setNetwork(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StateLayout state = main.findViewById(R.id.main_state_layout);
        await(() -> state.getState() == StateLayout.State.CLICK_NO_NET);
        setNetwork(true);
        // A dispatched touch, not performClick, so the reload goes through the state layout's own
        // touch handling.
        touch(main, state);
        await(() -> text(main, R.id.main_text_script_name).length() > 0);

        int id = scriptId();
        ProductMessage.ScriptInfo info = ScriptInfoManager.getInstance().getScriptInfo();
        assertEquals("作者" + id, text(main, R.id.main_text_author_name));
        ImageView avatar = main.findViewById(R.id.main_image_avatar);
        // Waits until the avatar holds the decoded bitmap, whose width is 16, rather than any
        // placeholder drawable.
        await(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 16);
        assertEquals(ScriptConfigManager.getInstance().getAuthorDescription(), text(main, R.id.main_text_author_description));
        // Built from the script id, e.g. id 3 gives "100003 >>"; the group line uses the 20000
        // prefix the same way.
        assertEquals("10000" + id + " >>", text(main, R.id.main_text_author_qq));
        assertEquals("20000" + id + " >>", text(main, R.id.main_text_author_qq_group));
        assertTrue(text(main, R.id.main_text_script_version).endsWith(info.getScriptVersion()));
        assertEquals(info.getUpdateContent(), text(main, R.id.main_text_update_content));
        ViewGroup ratios = main.findViewById(R.id.main_layout_screen_resolution_ratio_list);
        assertEquals(2, ratios.getChildCount());
        assertEquals(View.VISIBLE, vis(main, R.id.main_text_screen_resolution_ratio_fit_device));
        assertEquals(View.VISIBLE, vis(main, R.id.main_make_money_red_dot));
        assertEquals(View.GONE, vis(main, R.id.main_text_remain_time));
    }

    /**
     * Triggers a fresh fetch and waits, with a 15000 limit, for the remaining-time text to change
     * from its previous value. The wait result is not checked: if nothing changes, the old text is
     * returned and the caller's assertion fails.
     */
    private static String refetch(MainActivity main) {
        String before = text(main, R.id.main_text_remain_time);
        ScriptInfoManager.getInstance().fetchScriptInfo();
        waitFor(() -> !text(main, R.id.main_text_remain_time).equals(before), 15000);
        return text(main, R.id.main_text_remain_time);
    }

    @Test
    public void remainingTimeFollowsTheAccountsPurchaseAndTheBuyPage() {
        long uin = login();
        MainActivity main = startMain();
        int id = scriptId();
        assertEquals("该脚本不提供试用", text(main, R.id.main_text_remain_time));
        assertEquals("立即购卡", text(main, R.id.main_button_get_more_time));
        StubServer.setTrial(uin, id, 2, 0);
        assertEquals("剩余试用：" + DurationFormatter.format(120), refetch(main));

        // the buy page reports the purchase: the main screen fetches the script info again
        StubServer.setPurchase(uin, id, 1000);
        // Opens the buy page in its own activity while main stays alive, so main must react to the
        // bridge call without being restarted.
        ScriptWebActivity page = Robolectric.buildActivity(ScriptWebActivity.class, new Intent(app(), ScriptWebActivity.class)
                .putExtra("webview_url", StubServer.baseUrl() + "/web/buy.html")).setup().get();
        // The WebView is taken as the first child of the page's root view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.root)).getChildAt(0);
        ((WebViewJsBridge.JsInterface) shadowOf(web).getJavascriptInterface("spiritBridge"))
                .invoke("onNotifyScriptState", "{\"state\":1}", "");
        // The purchase of 1000 set above appears on main only after the bridge call, and the
        // button then switches from the buy-card text to the get-more-time string.
        await(() -> text(main, R.id.main_text_remain_time).equals("剩余：" + DurationFormatter.format(1000)));
        assertEquals(main.getString(R.string.main_text_get_more_time), text(main, R.id.main_button_get_more_time));

        // another account bought nothing
        UserSession.saveLoginInfo(StubServer.addAccount("other02", "pass1234", ""), "other02", "", "token", "", "");
        assertEquals("该脚本不提供试用", refetch(main));
    }

    private static void assertLoginDialog() {
        assertEquals(app().getString(R.string.dialog_login_title), text(ShadowDialog.getLatestDialog(), R.id.common_dialog_title));
        // Resets ShadowDialog so the next call can only pass on a newly shown login dialog.
        ShadowDialog.reset();
    }

    @Test
    public void loggedOutAsksLoginAndBackTwiceExits() {
        MainActivity main = startMain();
        click(main, R.id.main_button_start_script);
        assertLoginDialog();
        click(main, R.id.main_text_make_money);
        assertLoginDialog();
        // The login dialog replaces navigation: make-money starts no TaskListActivity while logged
        // out.
        assertNull(startedOf(TaskListActivity.class));
        click(main, R.id.main_button_activation_code);
        assertNotNull(startedOf(LoginBaseActivity.class));
        login();
        // After the activation-code click leads through login, the buy page opens with the script
        // info's buy URL.
        assertEquals(ScriptInfoManager.getInstance().getScriptInfo().getBuyUrl(),
                waitStarted(ScriptWebActivity.class).getStringExtra("webview_url"));

        main.onBackPressed();
        // The first back press only shows a toast and keeps the activity; the second finishes it.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        login();
        MainActivity main = startMain();
        ProductMessage.ScriptInfo info = ScriptInfoManager.getInstance().getScriptInfo();
        click(main, R.id.main_button_get_more_time);
        // Get-more-time opens the buy URL with "&tab=1" appended, unlike the activation path,
        // which uses the bare buy URL.
        assertEquals(info.getBuyUrl() + "&tab=1", urlOf(ScriptWebActivity.class));
        click(main, R.id.main_button_start_script);
        assertNotNull(startedOf(GameLibraryActivity.class));
        click(main, R.id.main_text_make_money);
        assertNotNull(startedOf(TaskListActivity.class));
        assertEquals(View.GONE, vis(main, R.id.main_make_money_red_dot));
        click(main, R.id.main_button_setting);
        assertNotNull(startedOf(SettingActivity.class));
        click(main, R.id.main_text_script_usage_guideline);
        assertEquals(info.getGuideUrl(), urlOf(SimpleWebViewActivity.class));
        click(main, R.id.main_text_author_qq);
        assertEquals(info.getAuthorQq(), main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // The QQ package is installed before the group click, so the group link has an app to
        // open; its data ends with "uin=" plus the group.
        installApp("com.tencent.mobileqq");
        click(main, R.id.main_text_author_qq_group);
        assertTrue(started().get(0).getDataString().endsWith("uin=" + info.getAuthorQqGroup()));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void resolutionTipOnRootedDevice() throws Exception {
        // A temp file placed as the first su path makes RootChecker see an su binary; the finally
        // block restores the path and deletes the file so other tests see an unrooted device.
        File su = File.createTempFile("su_", null);
        String saved = RootChecker.SU_PATHS[0];
        RootChecker.SU_PATHS[0] = su.getPath();
        try {
            MainActivity main = startMain();
            await(() -> ShadowDialog.getLatestDialog() != null);
            Dialog tip = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.script_resolution_dialog_content, 720, 1280, 320), text(tip, R.id.common_dialog_content));
            click(tip.findViewById(R.id.common_dialog_btn_pos));
            // The positive button opens the FAQ page, and the negative one then dismisses the tip.
            assertEquals(ServerUrls.faqUrl, urlOf(SimpleWebViewActivity.class));
            click(tip.findViewById(R.id.common_dialog_btn_neg));
            assertFalse(tip.isShowing());
        } finally {
            RootChecker.SU_PATHS[0] = saved;
            su.delete();
        }
    }

    @Test
    public void recommendedTaskGetAndClose() {
        login();
        MainActivity main = startMain();
        await(() -> main.findViewById(R.id.recommend_task_get_btn) != null);
        click(main, R.id.recommend_task_get_btn);
        // After a get, the card is removed once the server confirms, and the StubServer state of
        // task 1 for tester01 becomes 1.
        await(() -> main.findViewById(R.id.recommend_task_get_btn) == null);
        assertEquals(1, StubServer.taskStateOf("tester01", 1));
        assertNotNull(startedOf(TaskListActivity.class));

        MainActivity next = startMain();
        await(() -> next.findViewById(R.id.recommend_task_close_btn) != null);
        click(next, R.id.recommend_task_close_btn);
        // Closing removes the card at once, without waiting, and leaves task 2 in state 0 on the
        // server.
        assertNull(next.findViewById(R.id.recommend_task_close_btn));
        assertEquals(0, StubServer.taskStateOf("tester01", 2));
    }

    /** A real tap through the window's view tree at the view's place. */
    private static void touch(MainActivity main, View target) {
        // Window coordinates plus 5 put the tap just inside the view's top-left corner, and the
        // decor view routes it down the tree as a real touch would.
        int[] at = new int[2];
        target.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
        }
        idle(200);
    }

    @Test
    public void loadingPageTakesTheTouches() throws Exception {
        // Port 0 takes any free loopback port; the socket accepts connections into its backlog but
        // never reads or replies, and try-with-resources closes it after the test.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // a server that takes the request and never answers: the main screen stays loading
            ServerEnvironment.setServerBase("http://127.0.0.1:" + silent.getLocalPort());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            StateLayout state = main.findViewById(R.id.main_state_layout);
            await(() -> state.getState() == StateLayout.State.CLICK_LOADING);
            // The tap lands on the guideline text, but the loading page covers it, so nothing is
            // started.
            touch(main, main.findViewById(R.id.main_text_script_usage_guideline));
            assertTrue(started().isEmpty());
            // a click that reaches the buttons all the same (accessibility) opens nothing without the script info
            installApp("com.tencent.mobileqq");
            for (int id : new int[] {R.id.main_text_author_qq, R.id.main_text_author_qq_group, R.id.main_text_script_usage_guideline}) {
                click(main, id);
            }
            assertTrue(started().isEmpty());
        }
    }
}
