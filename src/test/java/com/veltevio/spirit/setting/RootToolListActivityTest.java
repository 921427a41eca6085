/*
 * Tests the root tool list. With 25 tools the list opens through the root_tool_list route showing
 * 20, loads the rest on demand and stops asking at the end; pull to refresh reloads the first
 * page, and load more still works after it. The empty, failed and no-network states each show, and
 * the first two retry by a tap. An installed tool shows an open action that launches it, while
 * another shows a download action that ends in an install intent. Each wait polls with waitFor up
 * to a limit of 15000.
 */
package com.veltevio.spirit.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.ServerEnvironment;
import com.veltevio.spirit.module.setting.view.activity.RootToolListActivity;
import com.veltevio.spirit.pull.PullLayout;
import com.veltevio.spirit.router.Navigator;
import com.veltevio.spirit.view.titlebar.StateLayout;
import com.veltevio.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;

public class RootToolListActivityTest extends SettingTestBase {

    private RootToolListActivity activity;

    /** Opens the list as the web page's bridge does (route root_tool_list). */
    private void open() {
        // start must return true for the route; buildActivity then gets the intent that
        // started(...) returns for the activity's class name.
        assertTrue(Navigator.of("root_tool_list").start(RuntimeEnvironment.getApplication()));
        activity = Robolectric.buildActivity(RootToolListActivity.class, started(RootToolListActivity.class.getName()))
                .setup().get();
    }

    private StateLayout state() {
        return activity.findViewById(R.id.root_tool_list_state_layout);
    }

    private PullLayout pull() {
        return activity.findViewById(R.id.root_tool_list_pull_view);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.root_tool_list_recycler_view);
    }

    private boolean listed(int n) {
        return waitFor(() -> rows(list()) == n, 15000);
    }

    private boolean showsState(StateLayout.State s) {
        return waitFor(() -> state().getState() == s, 15000);
    }

    private static int toolRequests() {
        // Counts every type 701 request the stub has received, repeats included.
        return Collections.frequency(StubServer.requestTypes(), 701);
    }

    /** A finger drags the list down from its top and lets go. */
    private void pullDown() {
        // The first move goes 5 pixels past the touch slop so the gesture counts as a drag; the
        // finger then goes to y=500 and lifts there. Events are 10 ms apart and share down time t,
        // so with a slop of 16 the y values are 40, 61, 500, 500.
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        long t = SystemClock.uptimeMillis();
        float[] ys = {40, 40 + slop + 5, 500, 500};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            pull().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[i], 0));
        }
    }

    @Test
    public void firstPageLoadMoreAndPullToRefresh() {
        StubServer.setTools(25);
        open();
        // 25 tools on the server: the first load shows 20 rows and the state is CLICK_NONE, and
        // one load more brings the list to 25.
        assertTrue(listed(20));
        assertTrue(showsState(StateLayout.State.CLICK_NONE));

        pull().startLoadMore();
        assertTrue(listed(25));
        // A second load more reaches the end; once it settles, a third must not send another 701
        // request.
        pull().startLoadMore();
        assertTrue(waitFor(() -> !pull().isLoadingMore(), 15000));
        int requests = toolRequests();
        pull().startLoadMore();
        assertEquals("asked again past the end", requests, toolRequests());

        StubServer.setTools(3);
        // With 3 tools on the server, the pull refreshes to 3 rows, and the next load more must
        // still ask, so two requests follow the snapshot: the refresh and that load more.
        pullDown();
        assertTrue(waitFor(() -> rows(list()) == 3 && !pull().isRefreshing(), 15000));
        pull().startLoadMore();
        assertTrue("no load more after a refresh", waitFor(() -> toolRequests() == requests + 2, 15000));
    }

    @Test
    public void emptyFailedAndNoNetworkStatesWithRetry() {
        StubServer.setTools(0);
        open();
        assertTrue(showsState(StateLayout.State.CLICK_NO_DATA));
        // With the server stopped, a retry shows CLICK_REQUEST_FAILED; the server restarts on a
        // new address, so setServerBase points the app at it before the second retry lists 5
        // tools.
        StubServer.stop();
        state().findViewById(R.id.widget_state_layout).performClick();
        assertTrue(showsState(StateLayout.State.CLICK_REQUEST_FAILED));
        ServerEnvironment.setServerBase(StubServer.start());
        state().findViewById(R.id.widget_state_layout).performClick();
        assertTrue(listed(5));
        assertTrue(showsState(StateLayout.State.CLICK_NONE));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, reopening the list shows CLICK_NO_NET.
        shadowOf(cm).setActiveNetworkInfo(null);
        open();
        assertTrue(showsState(StateLayout.State.CLICK_NO_NET));
    }

    @Test
    public void toolIsDownloadedAndInstalledOrOpenedWhenInstalled() throws Exception {
        // Installs com.veltevio.demo.tool2 with a launcher activity, so the list sees that tool as
        // installed; row 1 must then offer 打开 and start that activity.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.veltevio.demo.tool2";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        pm.installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);

        open();
        assertTrue(listed(5));
        assertEquals("打开", rowView(list(), 1, R.id.item_root_tool_action).getText().toString());
        rowView(list(), 1, R.id.item_root_tool_action).performClick();
        assertNotNull("installed tool not opened", started(main.getClassName()));

        // Row 0 offers 下载; its tap must in time start an ACTION_VIEW intent with the APK MIME type
        // and a content URI ending in /download/tool_1.apk.
        assertEquals("下载", rowView(list(), 0, R.id.item_root_tool_action).getText().toString());
        rowView(list(), 0, R.id.item_root_tool_action).performClick();
        final Intent[] install = new Intent[1];
        assertTrue(waitFor(() -> (install[0] = started(Intent.ACTION_VIEW)) != null, 15000));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content", install[0].getData().getScheme());
        assertTrue(install[0].getData().getPath().endsWith("/download/tool_1.apk"));
    }
}
