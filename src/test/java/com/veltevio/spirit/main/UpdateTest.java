/*
 * Covers update flows driven by StubServer. An optional update downloads, shows 100% and asks the
 * system to install the APK; a forced update whose download fails shows the no-network dialog, and
 * confirming it starts a home intent. A stopped script's float dialog downloads a helper APK, and
 * once that package is installed the same dialog launches it instead. updateDialog publishes
 * version 9.9.9, starts the main screen and builds the ApkUpdateActivity that the main screen
 * started, so that its dialog exists.
 */
package com.veltevio.spirit.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.module.common.view.activity.ApkUpdateActivity;
import com.veltevio.spirit.module.script.view.activity.SplashActivity;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.FloatViewManager;
import com.veltevio.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;
import java.util.ArrayList;

public class UpdateTest extends MainTestBase {

    private static Intent install() {
        // Install intents have no activity component for is() to match, so they are picked out by
        // the APK MIME type.
        return waitStarted(i -> "application/vnd.android.package-archive".equals(i.getType()), new ArrayList<>());
    }

    /** The main screen's background check opens the update dialog. */
    private static Dialog updateDialog(boolean forced) {
        StubServer.publishUpdate(1000, "9.9.9", "修复问题", forced);
        startMain();
        // Robolectric records activity starts but does not launch them, so the intent is built
        // into an activity here to get its dialog on screen.
        Robolectric.buildActivity(ApkUpdateActivity.class, waitStarted(ApkUpdateActivity.class)).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("修复问题", text(dialog, R.id.common_dialog_content));
        // A forced update's dialog must not be cancelable; an optional update's dialog must be.
        assertEquals(!forced, shadowOf(dialog).isCancelable());
        return dialog;
    }

    @Test
    public void updateDownloadsWithProgressAndInstalls() {
        Dialog dialog = updateDialog(false);
        click(dialog.findViewById(R.id.common_dialog_btn_pos));
        // The install intent's path ends with the published version's APK name; after that, the
        // dialog reads 100% and its positive button shows the install label.
        assertTrue(install().getData().getPath().endsWith("9.9.9.apk"));
        assertTrue(text(dialog, R.id.common_dialog_download_tips).endsWith("100%"));
        assertEquals(app().getString(R.string.update_install_btn_str), text(dialog, R.id.common_dialog_btn_pos));
    }

    @Test
    public void forcedUpdateFailedDownloadExits() {
        Dialog dialog = updateDialog(true);
        // With the server stopped, the forced download fails and the no-network dialog replaces
        // the update dialog.
        StubServer.stop();
        click(dialog.findViewById(R.id.common_dialog_btn_pos));
        String noNet = app().getString(R.string.common_no_net);
        await(() -> noNet.equals(text(ShadowDialog.getLatestDialog(), R.id.common_dialog_content)));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_pos));
        assertTrue(started().stream().anyMatch(i -> i.hasCategory(Intent.CATEGORY_HOME)));
    }

    @Test
    public void stoppedScriptDialogGetsHelperApp() throws Exception {
        // Configures this script on the stub with the message shown below; the splash's config
        // sync then raises float view 100001 and sets isSpiritForbidden.
        StubServer.setScriptConfig(scriptId(), 1, "脚本已停运", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> FloatViewManager.getInstance().findView(100001) != null);
        BaseFloatView dialog = FloatViewManager.getInstance().findView(100001);
        assertEquals("脚本已停运", text(dialog.findViewById(R.id.common_dialog_content)));
        assertTrue(ScriptConfigManager.getInstance().isSpiritForbidden());
        click(dialog.findViewById(R.id.common_dialog_btn_pos));
        // The downloaded file lies in downloadDir under the install URI's last path segment; its
        // AndroidManifest.xml entry is read as text to check which package it holds.
        try (ZipFile apk = new ZipFile(new File(SpiritStorageConfig.downloadDir, install().getData().getLastPathSegment()))) {
            assertTrue("the helper app's package", new String(apk.getInputStream(apk.getEntry("AndroidManifest.xml")).readAllBytes(),
                    StandardCharsets.UTF_8).contains("package=\"com.alnoVo\""));
        }

        // Once the helper package is installed, the reopened dialog hides its negative button, and
        // the positive button starts an activity of that package.
        installApp("com.alnoVo");
        ScriptConfigManager.getInstance().showInvalidDialog(app(), "", "");
        BaseFloatView open = FloatViewManager.getInstance().findView(100001);
        assertEquals(View.GONE, open.findViewById(R.id.common_dialog_btn_neg).getVisibility());
        click(open.findViewById(R.id.common_dialog_btn_pos));
        assertTrue(started().stream().anyMatch(i -> "com.alnoVo".equals(i.getComponent().getPackageName())));
    }
}
