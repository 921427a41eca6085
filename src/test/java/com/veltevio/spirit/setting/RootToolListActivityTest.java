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
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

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

public class RootToolListActivityTest extends SettingTestBase {

    private RootToolListActivity activity;

    /** Opens the list as the web page's bridge does (route root_tool_list). */
    private void open() {
        assertTrue(Navigator.of("root_tool_list").start(RuntimeEnvironment.getApplication()));
        Intent intent = started(RootToolListActivity.class.getName());
        assertNotNull(intent);
        activity = Robolectric.buildActivity(RootToolListActivity.class, intent).setup().get();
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

    private int rows() {
        return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
    }

    private boolean showsState(StateLayout.State s) {
        return waitFor(() -> state().getState() == s, 10000);
    }

    private static int toolRequests() {
        int n = 0;
        for (int type : StubServer.requestTypes()) {
            n += type == 701 ? 1 : 0;
        }
        return n;
    }

    /** A finger drags the list down from its top and lets go. */
    private void pullDown() {
        PullLayout pull = pull();
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        long t = SystemClock.uptimeMillis();
        float[] ys = {40, 40 + slop + 5, 500};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[Math.min(i, 2)], 0));
        }
    }

    @Test
    public void firstPageLoadMoreAndPullToRefresh() {
        StubServer.setTools(25);
        open();
        assertTrue(waitFor(() -> rows() == 20, 10000));
        assertTrue(showsState(StateLayout.State.CLICK_NONE));

        pull().startLoadMore();
        assertTrue(waitFor(() -> rows() == 25, 10000));
        pull().startLoadMore();
        assertTrue(waitFor(() -> !pull().isLoadingMore(), 10000));
        int requests = toolRequests();
        pull().startLoadMore();
        assertEquals("asked again past the end", requests, toolRequests());

        StubServer.setTools(3);
        pullDown();
        assertTrue(waitFor(() -> rows() == 3 && !pull().isRefreshing(), 10000));
        pull().startLoadMore();
        assertTrue("load more not allowed again after a refresh", waitFor(() -> toolRequests() == requests + 2, 10000));
    }

    @Test
    public void emptyListThenRetryFromTheStateView() {
        StubServer.setTools(0);
        open();
        assertTrue(showsState(StateLayout.State.CLICK_NO_DATA));
        StubServer.setTools(2);
        state().findViewById(R.id.widget_state_layout).performClick();
        assertTrue(waitFor(() -> rows() == 2, 10000));
        assertTrue(showsState(StateLayout.State.CLICK_NONE));
    }

    @Test
    public void failureAndNoNetworkStates() {
        StubServer.stop();
        open();
        assertTrue(showsState(StateLayout.State.CLICK_REQUEST_FAILED));
        ServerEnvironment.setServerBase(StubServer.start());
        state().findViewById(R.id.widget_state_layout).performClick();
        assertTrue(waitFor(() -> rows() == 5, 10000));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        open();
        assertTrue(showsState(StateLayout.State.CLICK_NO_NET));
    }

    private TextView action(int position) {
        list().measure(1000, 1000);
        list().layout(0, 0, 1000, 1000);
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_root_tool_action);
    }

    @Test
    public void toolIsDownloadedAndInstalledOrOpenedWhenInstalled() throws Exception {
        String installed = "com.veltevio.demo.tool2";
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = installed;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = installed;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(installed, installed + ".MainActivity");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);

        open();
        assertTrue(waitFor(() -> rows() == 5, 10000));
        assertEquals("打开", action(1).getText().toString());
        action(1).performClick();
        assertNotNull("installed tool not opened", started(main.getClassName()));

        assertEquals("下载", action(0).getText().toString());
        action(0).performClick();
        final Intent[] install = new Intent[1];
        assertTrue(waitFor(() -> {
            for (Intent i : startedIntents()) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) {
                    install[0] = i;
                }
            }
            return install[0] != null;
        }, 10000));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content", install[0].getData().getScheme());
        assertTrue(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install[0].getData()).read() >= 0);
    }
}
