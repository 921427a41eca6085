/*
 * Robolectric tests for three game-screen pieces: an app row bound from a BannerProto.GameItem, a
 * banner holder whose click depends on the banner's data type, and a DialogQueue mixing runnables,
 * a ConfirmDialog and float-view dialog configs. Each test inflates its own views under the
 * activity built in setUp. Results are read back from the views, from the activities the shadow
 * application or activity records, and from FloatViewManager. The queue test depends on
 * FloatViewManager being empty at its start, which setUp ensures.
 */
package com.veltevio.spirit.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltevio.spirit.AppTestBase;
import com.veltevio.spirit.R;
import com.veltevio.spirit.dialog.ConfirmDialog;
import com.veltevio.spirit.holder.AppItemHolder;
import com.veltevio.spirit.module.common.view.activity.SimpleWebViewActivity;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.proto.PlatformTypes;
import com.veltevio.spirit.task.view.TaskBannerHolder;
import com.veltevio.spirit.taskutil.DialogQueue;
import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.Dialogs;
import com.veltevio.spirit.window.FloatViewManager;
import com.veltevio.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The recommended-app row, the banner click and the dialog queue. */
public class GameRowsTest extends AppTestBase {

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A bare Activity is enough here: the tests only need a themed context to inflate holder
        // layouts and a shadow to record started activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Closes every float view left open by an earlier test, so findView(100001) starts out
        // null in the queue test.
        for (BaseFloatView view : FloatViewManager.getInstance().getViews()) {
            view.close();
        }
    }

    @Test
    public void appRowDownloadsAndInstallsAndShowsInstalled() {
        // Game data whose numbers feed the middle line checked below: score 85, download count
        // 12000 and size "12M".
        BannerProto.GameItem item = BannerProto.GameItem.newBuilder().setGame(BannerProto.Game.newBuilder()
                .setIcon(PlatformTypes.Image.newBuilder().setUrl(StubServer.baseUrl() + "/files/img/icon.png"))
                .setBase(BannerProto.GameBase.newBuilder().setName("工具1").setPackageName("com.veltevio.demo.tool1")
                        .setPackageFile(BannerProto.PackageFile.newBuilder()
                                .setUrl(StubServer.baseUrl() + "/files/apk/tool_1.apk").setDownloadCount(12000)))
                .setScore(85).setSize("12M").setDescription("好用的工具")).build();
        // Inflated with a parent for layout params but not attached (false), so the row stays a
        // free view that the holder owns.
        View row = LayoutInflater.from(activity).inflate(R.layout.common_app_item_holder, new FrameLayout(activity), false);
        AppItemHolder holder = new AppItemHolder(row);
        holder.bind(item);
        TextView button = row.findViewById(R.id.common_holder_btn);
        assertEquals("工具1", ((TextView) row.findViewById(R.id.common_holder_name)).getText().toString());
        // Traced from the item: score 85 shows as 8.5, the download count 12000 as 1.2万, and size
        // "12M" unchanged, joined by " | ".
        assertEquals("8.5 | 1.2万 | 12M", ((TextView) row.findViewById(R.id.common_holder_mid_desc)).getText().toString());
        assertEquals("下载", button.getText().toString());
        assertTrue(button.isEnabled());

        // Clears any recorded starts so the next started activity can only come from this click.
        shadowOf(app).clearNextStartedActivities();
        button.performClick();
        // A one-slot array lets the lambda store the intent it polls for, since a lambda may only
        // capture effectively final locals.
        final Intent[] installer = new Intent[1];
        // The installer intent can arrive later than the click, so the check polls with a 15000
        // limit rather than reading once.
        assertTrue("installer opened", waitFor(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null, 15000));
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());

        // Marks the package as installed and then binds the same item again, so the assertions see
        // the state computed for an installed package.
        GameLibraryTest.install("com.veltevio.demo.tool1", "工具1", true);
        holder.bind(item);
        assertEquals("已安装", button.getText().toString());
        assertFalse(button.isEnabled());
    }

    @Test
    public void bannerClickOpensWebPageOnlyForWebBanners() {
        View view = LayoutInflater.from(activity).inflate(R.layout.task_banner_holder, new FrameLayout(activity), false);
        TaskBannerHolder holder = new TaskBannerHolder(view);
        TaskBannerHolder.BannerData data = new TaskBannerHolder.BannerData();
        // BDT_NONE with a valid URL: the click below must start nothing even though a web address
        // is present.
        data.setInfo(BannerProto.Banner.newBuilder().setBannerId(1).setDataType(BannerProto.BannerDataType.BDT_NONE)
                .setTitle("活动").setUrl(StubServer.baseUrl() + "/web/banner_1.html").build());
        holder.bindBanner(data);
        view.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // toBuilder keeps the id, title and URL and changes only the data type, so any change in
        // click behaviour comes from BDT_WEB_PAGE alone.
        data.setInfo(data.getInfo().toBuilder().setDataType(BannerProto.BannerDataType.BDT_WEB_PAGE).build());
        holder.bindBanner(data);
        view.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The holder passes the URL and title to SimpleWebViewActivity under the extras
        // webview_url and webview_title.
        assertEquals(StubServer.baseUrl() + "/web/banner_1.html", web.getStringExtra("webview_url"));
        assertEquals("活动", web.getStringExtra("webview_title"));
    }

    /** Runnables in a row all run; each item's close shows the next one, the last item's too. */
    @Test
    public void dialogQueueShowsItemsOneAfterAnother() {
        final List<String> ran = new ArrayList<>();
        Dialogs.DialogConfig first = new Dialogs.DialogConfig();
        first.content = "first";
        Dialogs.DialogConfig second = new Dialogs.DialogConfig();
        second.content = "second";
        new DialogQueue(activity)
                .enqueue(new Runnable() { public void run() { ran.add("a"); } })
                .enqueue(new Runnable() { public void run() { ran.add("b"); } })
                .enqueue(new ConfirmDialog().setContent("confirm"))
                .enqueue(first)
                .enqueue(second)
                .enqueue(new Runnable() { public void run() { ran.add("c"); } })
                .next();
        // After next(), runnables a and b have run and the queue stopped at the ConfirmDialog, so
        // c has not run and no float view exists yet.
        idle(100);
        assertEquals(Arrays.asList("a", "b"), ran);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        assertNull(FloatViewManager.getInstance().findView(100001));

        // Dismissing the ConfirmDialog advances the queue to the first DialogConfig, which appears
        // as float view 100001.
        confirm.dismiss();
        idle(100);
        assertEquals("first", floatContent());
        FloatViewManager.getInstance().findView(100001).findViewById(R.id.common_dialog_btn_pos).performClick();
        idle(100);
        assertEquals("second", floatContent());
        // c still has not run while the second float dialog is open, so the queue waits on each
        // dialog before moving on.
        assertEquals(Arrays.asList("a", "b"), ran);
        FloatViewManager.getInstance().findView(100001).findViewById(R.id.common_dialog_btn_pos).performClick();
        idle(100);
        // Closing the last dialog removes the float view and lets the trailing runnable c run.
        assertNull(FloatViewManager.getInstance().findView(100001));
        assertEquals(Arrays.asList("a", "b", "c"), ran);
    }

    private static String floatContent() {
        // Returns null when no float view 100001 is open; otherwise returns its content text.
        BaseFloatView view = FloatViewManager.getInstance().findView(100001);
        return view == null ? null : ((TextView) view.findViewById(R.id.common_dialog_content)).getText().toString();
    }
}
