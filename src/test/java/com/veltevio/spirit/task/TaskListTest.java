/*
 * Tests the honey task list as a logged-in user against StubServer. It covers the list with its
 * banner and balance refresh; taking a trial task through download, install and game launch;
 * claiming honey after a finished trial; a claim refused because it was already made; a countdown
 * that runs out; and an expired login that sends a report again after a new login. Before each
 * test, signIn() clears HoneyManager's requesting flag, creates the account and logs in through
 * LoginRequests. openList() must run before card(), list or controller are used, and closeList()
 * destroys any activity a test leaves open. changeState() alters a task through TaskApi, and
 * cachedTask() reads TaskListManager's private taskMap.
 */
package com.veltevio.spirit.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevio.spirit.AppTestBase;
import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.ja.HoneyManager;
import com.veltevio.spirit.jb.TaskListManager;
import com.veltevio.spirit.jb.TaskReportManager;
import com.veltevio.spirit.login.LoginRequests;
import com.veltevio.spirit.module.account.view.activity.LoginBaseActivity;
import com.veltevio.spirit.module.common.view.activity.SimpleWebViewActivity;
import com.veltevio.spirit.module.task.view.activity.TaskListActivity;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.proto.TaskInfoProto;
import com.veltevio.spirit.task.net.TaskApi;
import com.veltevio.spirit.task.view.TaskButton;
import com.veltevio.spirit.time.TimeUtils;
import com.veltevio.spirit.widget.RecyclerList;
import com.veltevio.stubserver.StubServer;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Honey task list against the stand-in: a signed-in user (tasks need uin + token). */
@Config(qualifiers = "w360dp-h1600dp")
public class TaskListTest extends AppTestBase {

    /**
     * The account every test uses; signIn() creates it in StubServer and logs it in.
     */
    private static final String USER = "honeyfan";
    private static final String PWD = "secret123";
    /**
     * Name of the card the tests treat as task 1.
     */
    private static final String TRIAL = "试玩星海纪元";
    /**
     * Preference key of the cached honey balance, which the tests compare with StubServer's
     * balance.
     */
    private static final String BALANCE = "HONEY_MONEY_BALANCE";

    private Application app;
    private ActivityController<TaskListActivity> controller;
    /**
     * Task recycler of the current activity, set by openList().
     */
    private RecyclerList list;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a query of an earlier test may have lost its answer with that test's looper
        Field requesting = HoneyManager.class.getDeclaredField("requesting");
        requesting.setAccessible(true);
        requesting.set(HoneyManager.getInstance(), false);
        StubServer.addAccount(USER, PWD, "13900001111");
        login();
    }

    @After
    public void closeList() {
        // controller is null when a test already destroyed the activity and cleared the field, so
        // teardown is not repeated.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void listShowsRowsBannerOpensPageAndRefreshUpdatesBalance() {
        // Storing 99 first shows that the screen displays the cached balance before the server
        // answers.
        PreferenceUtils.putInt(BALANCE, 99);
        openList();
        assertEquals("试玩说明", text(list, R.id.task_game_trial_description_title));
        assertEquals("完成任务领取蜂蜜，蜂蜜可用于兑换脚本时长", text(list, R.id.task_game_trial_description_content));
        assertEquals("今日还可领取 30 蜂蜜", text(list, R.id.task_honey_count_text));
        assertEquals("我的蜂蜜：99", text(list, R.id.task_honey_btn_layout_my_honey));
        View card = card(TRIAL);
        // The card shows a 10-honey reward and 100 copies left, and its tag stays hidden until the
        // task is taken.
        assertEquals("+10 蜂蜜", text(card, R.id.task_game_trial_list_item_honey_count));
        assertEquals("剩余 100 份", text(card, R.id.task_game_trial_list_item_remain_count));
        assertEquals("领取任务", text(card, R.id.task_btn_text));
        assertEquals(View.GONE, card.findViewById(R.id.task_game_trial_list_item_tag).getVisibility());
        // the game icon and the banner image come from the stand-in
        assertTrue(waitFor(() -> image(card, R.id.task_game_trial_list_item_icon) instanceof BitmapDrawable
                && image(list, R.id.task_banner_img) instanceof BitmapDrawable, 15000));

        ((View) list.findViewById(R.id.task_banner_img).getParent()).performClick();
        // The banner image's parent takes the click and opens SimpleWebViewActivity with the
        // banner page under StubServer's base URL.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(StubServer.baseUrl() + "/web/banner_1.html", page.getStringExtra("webview_url"));

        // the stored 99 is stale: the server says 0
        View refresh = list.findViewById(R.id.task_honey_btn_layout_refresh);
        // Refresh starts an animation on the button and asks the server for the balance, which
        // replaces the stored 99 with 0.
        refresh.performClick();
        Animation spin = refresh.getAnimation();
        assertNotNull("spinner started", spin);
        assertTrue(waitFor(() -> "我的蜂蜜：0".equals(text(list, R.id.task_honey_btn_layout_my_honey)), 15000));
        assertEquals(0, PreferenceUtils.getInt(BALANCE));
        // frames over one turn: the spinner stops at the turn's end
        long now = AnimationUtils.currentAnimationTimeMillis();
        spin.getTransformation(now, new Transformation());
        spin.getTransformation(now + 1000, new Transformation());
        assertTrue("spinner stopped", spin.hasEnded());

        // leaving the list releases the rows that listen for task events
        List<Object> rows = new ArrayList<>();
        // The row holders are collected while the activity is alive; after destroy, each must be
        // unregistered from EventBus.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildHolder(list.getChildAt(i)));
        }
        // controller is cleared so closeList() does not destroy the activity a second time.
        controller.pause().stop().destroy();
        controller = null;
        for (Object row : rows) {
            assertFalse(row.getClass().getSimpleName(), EventBus.getDefault().isRegistered(row));
        }
    }

    @Test
    public void taskButtonTakesTaskDownloadsInstallsAndOpensGame() {
        openList();
        View card = card(TRIAL);
        // The active network is saved so it can be restored after the click made with no
        // connection.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the click only shows the network-failure toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        card.findViewById(R.id.task_btn_text).performClick();
        assertEquals("网络连接失败，请检查网络设置", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        // a button of the same task, taken off the window and put back, follows the task too
        TaskButton other = new TaskButton(controller.get());
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        content.addView(other);
        other.bindTask(TaskInfoProto.Task.newBuilder().setTaskId(1).build(), 103);
        content.removeView(other);
        content.addView(other);

        card.findViewById(R.id.task_btn_text).performClick();
        // Once the task is taken, StubServer records state 1, the card and the extra button both
        // show the download label, and the card's tag appears.
        assertTrue(waitFor(() -> "下载".equals(text(card, R.id.task_btn_text)), 15000));
        assertEquals("下载", text(other, R.id.task_btn_text));
        assertEquals(1, StubServer.taskStateOf(USER, 1));
        assertEquals("任务领取成功，快去完成吧", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, card.findViewById(R.id.task_game_trial_list_item_tag).getVisibility());
        // the game's APK is downloaded and handed to the installer
        final Intent[] install = new Intent[1];
        // The install intent, kept through the array, uses ACTION_VIEW with the APK MIME type, and
        // the file is saved as game_1.apk in downloadDir.
        assertTrue(waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null, 15000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(new File(SpiritStorageConfig.downloadDir, "game_1.apk").isFile());

        String pkg = "com.veltevio.demo.task1";
        // The package is registered with a launcher activity, so the next click starts the game
        // and does not download it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        card.findViewById(R.id.task_btn_text).performClick();
        assertEquals(pkg, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void finishedTrialClaimsHoneyAndBalanceRises() throws Exception {
        openList();
        card(TRIAL).findViewById(R.id.task_btn_text).performClick();
        // the app has the answer (its cached task), not only the server
        assertTrue(waitFor(() -> cachedTask(1).getState() == 1, 15000));
        assertEquals(1, StubServer.taskStateOf(USER, 1));
        assertEquals(1, StubServer.finishTrial(1));
        // The list is rebuilt so the card loads the finished task and shows the claim button.
        controller.pause().stop().destroy();
        openList();
        View card = card(TRIAL);
        assertEquals("领取蜂蜜", text(card, R.id.task_btn_text));

        // The claim adds 10 honey, so 0 + 10 = 10 on the server and in preferences. A custom toast
        // shows the trial name and +10, the button becomes the done mark, the daily figure drops
        // from 30 to 20, and the cached task moves to state 3.
        card.findViewById(R.id.task_btn_text).performClick();
        assertTrue(waitFor(() -> "我的蜂蜜：10".equals(text(list, R.id.task_honey_btn_layout_my_honey)), 15000));
        assertEquals(10, StubServer.balanceOf(USER));
        assertEquals(10, PreferenceUtils.getInt(BALANCE));
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("完成试玩「" + TRIAL + "」，获得蜂蜜", text(toast, R.id.tv_toast_content));
        assertEquals("+10", text(toast, R.id.tv_toast_amount));
        assertEquals(View.VISIBLE, card.findViewById(R.id.task_btn_done).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.task_btn_text).getVisibility());
        assertEquals("今日还可领取 20 蜂蜜", text(list, R.id.task_honey_count_text));
        assertEquals(3, cachedTask(1).getState());

        // HoneyManager asks the server for balance and earned honey after the refresh
        list.findViewById(R.id.task_honey_btn_layout_refresh).performClick();
        // After the refresh, HoneyManager holds 10 earned and a balance of 10.
        assertTrue(waitFor(() -> HoneyManager.getInstance().getHoneyData().getAmount() == 10, 15000));
        assertEquals(10, HoneyManager.getInstance().getHoneyData().getBalance());
    }

    @Test
    public void refusedClaimShowsServerMessageAndRefreshesTask() {
        // Task 2 is taken and finished before the list opens, so its card starts with the claim
        // button.
        changeState(2, TaskInfoProto.HoneyTaskState.XXHoneyTaskState_GotTask);
        StubServer.finishTrial(2);
        openList();
        View card = card("试玩方块工坊");
        assertEquals("领取蜂蜜", text(card, R.id.task_btn_text));
        // claimed meanwhile on another device
        changeState(2, TaskInfoProto.HoneyTaskState.XXHoneyTaskState_ClaimHoney);

        // The claim targets a task already claimed. The card turns done, the server's message is
        // shown, and the balance matches StubServer's 20 both there and in preferences.
        card.findViewById(R.id.task_btn_text).performClick();
        assertTrue(waitFor(() -> card.findViewById(R.id.task_btn_done).getVisibility() == View.VISIBLE, 15000));
        assertEquals("蜂蜜已领取", ShadowToast.getTextOfLatestToast());
        assertEquals(20, StubServer.balanceOf(USER));
        assertEquals(20, PreferenceUtils.getInt(BALANCE));
    }

    @Test
    public void countdownEndRefreshesTaskFromServer() throws Exception {
        // Task 1 is taken and its end time is set to now / 1000 + 3, three seconds ahead, so the
        // card opens with a countdown showing 00 minutes.
        changeState(1, TaskInfoProto.HoneyTaskState.XXHoneyTaskState_GotTask);
        long end = TimeUtils.now() / 1000 + 3;
        StubServer.setTaskEndTime(1, end);
        openList();
        View card = card(TRIAL);
        View countdown = card.findViewById(R.id.task_game_trial_list_item_countdown_layout);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("00", text(card, R.id.task_game_trial_list_item_countdown_min));
        assertEquals("下载", text(card, R.id.task_btn_text));
        // the end passes, then the card's timer (looper clock) runs out
        Thread.sleep(Math.max(0, end * 1000 - TimeUtils.now()) + 200);
        // The sleep lets the real clock pass the end, with a 200 ms margin and never a negative
        // wait. Advancing the looper 4 s then fires the card's timer, which shows the ended label
        // and hides the countdown.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(waitFor(() -> "已结束".equals(text(card, R.id.task_btn_text)), 15000));
        assertEquals(View.GONE, countdown.getVisibility());
    }

    @Test
    public void expiredLoginAsksToLogInAgainAndResendsReport() throws Exception {
        // Task 1 is taken so a completion report can be sent for it.
        TaskInfoProto.Task task = changeState(1, TaskInfoProto.HoneyTaskState.XXHoneyTaskState_GotTask);
        openList();
        // With the tokens expired, the report leads to the login dialog and the user is marked as
        // logged out.
        StubServer.expireTokens(USER);
        TaskReportManager.getInstance().reportTaskState(task, TaskInfoProto.HoneyTaskState.XXHoneyTaskState_CompleteTask, false, null);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
        assertEquals(false, UserSession.isLoggedIn());
        assertEquals("登录已过期，请重新登录", text(ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_content), 0));
        // Started activities are cleared so the next one read is the login screen.
        shadowOf(app).clearNextStartedActivities();

        // Confirming the dialog opens LoginBaseActivity and finishes the task list.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_pos).performClick();
        assertEquals(LoginBaseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        // the login screen signs in and reports back
        login();
        UserManager.getInstance().setLoginState(0);
        // the report is sent again, and the server (which records finished trials itself) answers it
        assertTrue(waitFor(() -> ShadowToast.showedToast("试玩完成由服务器记录"), 15000));
        assertEquals(1, StubServer.taskStateOf(USER, 1));
    }

    // ------------------------------------------------------------------ helpers

    private void login() {
        // The one-element array carries the success flag out of the callback, and an error fails
        // the test at once; loginWithPassword must return true.
        final boolean[] done = {false};
        assertTrue(LoginRequests.loginWithPassword(USER, PWD, new LoginRequests.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                done[0] = true;
            }

            @Override
            public void onLoginError(int errorCode) {
                fail("login refused: " + errorCode);
            }
        }));
        assertTrue(waitFor(() -> done[0], 15000));
    }

    /** Opens the list as the make-money entry does and waits for the cards. */
    private void openList() {
        // Earlier started activities are cleared so the next one read is the one openTaskList()
        // starts.
        shadowOf(app).clearNextStartedActivities();
        ViewJumpManager.openTaskList();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("赚蜂蜜", intent.getStringExtra(TaskListActivity.INTENT_KEY_TASK_TITLE));
        // The same intent is passed to the built activity so it receives the title extra checked
        // above.
        controller = Robolectric.buildActivity(TaskListActivity.class, intent).setup();
        list = controller.get().findViewById(R.id.task_list_recycler);
        // card() sees only rows attached to the recycler, so this wait covers loading, binding and
        // layout.
        assertTrue("no task cards", waitFor(() -> card("试玩方块工坊") != null, 15000));
    }

    /** A task's state changed by the app's own call, as another screen or device would; its answer task. */
    private static TaskInfoProto.Task changeState(long taskId, TaskInfoProto.HoneyTaskState target) {
        // The array carries the task from the ChangeTaskState response out of the callback, and a
        // refusal fails the test.
        final TaskInfoProto.Task[] task = new TaskInfoProto.Task[1];
        assertTrue(TaskApi.changeTaskState(taskId, target, 0, new FeedbackCallback() {
            @Override
            public void onSuccess(NetResult result) {
                task[0] = ((ResponseMessage.Response) result.data).getChangeTaskStateRes().getTask();
            }

            @Override
            public void onFailure(NetResult result) {
                fail("state change refused: " + result);
            }

            @Override
            public void onProgress(int progress, int progressMax) {
            }
        }));
        assertTrue(waitFor(() -> task[0] != null, 15000));
        return task[0];
    }

    private View card(String name) {
        // Searches only the recycler's current children by name and returns null if no laid-out
        // card matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.task_game_trial_list_item_name))) {
                return row;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        // An id of 0 reads the root itself, as done for the dialog content. A view that is missing
        // or not a TextView gives null.
        View view = id == 0 ? root : root.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private static Drawable image(View root, int id) {
        return ((ImageView) root.findViewById(id)).getDrawable();
    }

    @SuppressWarnings("unchecked")
    private static TaskInfoProto.Task cachedTask(long taskId) throws Exception {
        // The private taskMap is read by reflection on the singleton, and the result is null when
        // the id is absent.
        Field map = TaskListManager.class.getDeclaredField("taskMap");
        map.setAccessible(true);
        return ((Map<Long, TaskInfoProto.Task>) map.get(TaskListManager.getInstance())).get(taskId);
    }
}
