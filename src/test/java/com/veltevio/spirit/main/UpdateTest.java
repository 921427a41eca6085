package com.veltevio.spirit.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.module.common.view.activity.ApkUpdateActivity;
import com.veltevio.spirit.module.script.view.activity.SplashActivity;
import com.veltevio.spirit.navigation.CheckUpdateManager;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.proto.UpdateProto;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.FloatViewManager;
import com.veltevio.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class UpdateTest extends MainTestBase {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private static int checkedControl() {
        NetResult[] got = new NetResult[1];
        assertTrue(CheckUpdateManager.checkUpdate((ok, result) -> got[0] = result));
        assertTrue(waitFor(() -> got[0] != null, 10000));
        return ((UpdateProto.UpdateInfo) got[0].data).getUpdateControl().getValue();
    }

    @Test
    public void updateCheckAsksTheServerAndKeepsItsAnswer() {
        assertEquals(0, checkedControl());
        assertFalse(CheckUpdateManager.hasPendingUpdate());
        StubServer.publishUpdate(1000, "9.9.9", "修复问题", false);
        assertEquals(101, checkedControl());
        assertTrue(CheckUpdateManager.hasPendingUpdate());
        setNetwork(false);
        assertFalse(CheckUpdateManager.checkUpdate(null));
    }

    /** The main screen's background check opens the update dialog. */
    private static Dialog updateDialog() {
        startMain();
        Intent[] update = new Intent[1];
        assertTrue(waitFor(() -> (update[0] = startedOf(ApkUpdateActivity.class)) != null, 10000));
        Robolectric.buildActivity(ApkUpdateActivity.class, update[0]).setup();
        return ShadowDialog.getLatestDialog();
    }

    private static Intent waitStarted(java.util.function.Predicate<Intent> which) {
        List<Intent> seen = new ArrayList<>();
        assertTrue(waitFor(() -> {
            seen.addAll(started());
            return seen.stream().anyMatch(which);
        }, 10000));
        return seen.stream().filter(which).findFirst().get();
    }

    @Test
    public void backgroundCheckOpensUpdateThatDownloadsWithProgressAndInstalls() {
        StubServer.publishUpdate(1000, "9.9.9", "修复问题", false);
        Dialog dialog = updateDialog();
        assertEquals("修复问题", ((TextView) dialog.findViewById(R.id.common_dialog_content)).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        click(dialog.findViewById(R.id.common_dialog_btn_pos));
        Intent install = waitStarted(i -> APK_TYPE.equals(i.getType()));
        assertTrue(install.getData().getPath().endsWith("9.9.9.apk"));
        TextView tips = dialog.findViewById(R.id.common_dialog_download_tips);
        assertTrue(tips.getText().toString(), tips.getText().toString().endsWith("100%"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_install_btn_str),
                ((TextView) dialog.findViewById(R.id.common_dialog_btn_pos)).getText().toString());
    }

    @Test
    public void forcedUpdateCannotBeCancelledAndAFailedDownloadExits() {
        StubServer.publishUpdate(1000, "9.9.9", "必须更新", true);
        Dialog dialog = updateDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        StubServer.stop();
        click(dialog.findViewById(R.id.common_dialog_btn_pos));
        String noNet = RuntimeEnvironment.getApplication().getString(R.string.common_no_net);
        assertTrue(waitFor(() -> noNet.equals(((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.common_dialog_content)).getText().toString()), 10000));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_pos));
        assertTrue(started().stream().anyMatch(i -> i.hasCategory(Intent.CATEGORY_HOME)));
    }

    @Test
    public void stoppedScriptDialogDownloadsOrOpensTheHelperApp() {
        StubServer.setScriptConfig(scriptId(), 1, "脚本已停运", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(waitFor(() -> FloatViewManager.getInstance().findView(100001) != null, 10000));
        BaseFloatView dialog = FloatViewManager.getInstance().findView(100001);
        assertEquals("脚本已停运", ((TextView) dialog.findViewById(R.id.common_dialog_content)).getText().toString());
        assertTrue(ScriptConfigManager.getInstance().isSpiritForbidden());
        started();
        click(dialog.findViewById(R.id.common_dialog_btn_pos));
        waitStarted(i -> APK_TYPE.equals(i.getType()));

        installApp("com.alnoVo");
        ScriptConfigManager.getInstance().showInvalidDialog(RuntimeEnvironment.getApplication(), "", "");
        BaseFloatView open = FloatViewManager.getInstance().findView(100001);
        assertEquals(View.GONE, open.findViewById(R.id.common_dialog_btn_neg).getVisibility());
        click(open.findViewById(R.id.common_dialog_btn_pos));
        assertTrue(started().stream().anyMatch(i -> "com.alnoVo".equals(i.getComponent().getPackageName())));
    }
}
