/*
 * Exercises the script-font screen against StubServer in three ways: paging the font list,
 * including a load-more that fails while the server is stopped; downloading fonts, where each
 * file's MD5 is checked before OrcLib lists it; and dropping registry entries whose file is gone
 * or no longer matches the stored MD5. The @Before step empties the OCR info file and the tessdata
 * folder, so each test starts with no fonts installed. open() must run before list(), action() or
 * rowView() are used, because they read the activity field.
 */
package com.veltevio.spirit.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.module.setting.view.activity.ScriptFontActivity;
import com.veltevio.spirit.orclib.OrcLib;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.pull.PullLayout;
import com.veltevio.spirit.util.HashUtils;
import com.veltevio.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScriptFontActivityTest extends SettingTestBase {

    private ScriptFontActivity activity;

    @Before
    public void noFontsInstalled() {
        // Both the info file and the trained-data files are removed so that nothing from an
        // earlier test stays registered or on disk.
        new File(SpiritStorageConfig.ocrInfoFile).delete();
        File[] files = new File(SpiritStorageConfig.tessdataDir).listFiles();
        // listFiles() returns null when the directory does not exist, so an empty array is looped
        // over instead.
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
    }

    private void open() {
        activity = Robolectric.buildActivity(ScriptFontActivity.class).setup().get();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.script_font_recycler_view);
    }

    private TextView action(int position) {
        return rowView(list(), position, R.id.item_script_font_action);
    }

    /**
     * Returns the ids of the fonts that OrcLib.loadLibList() reports, in its order; the tests
     * compare these with the downloads they made.
     */
    private static List<Integer> registered() {
        List<Integer> ids = new ArrayList<>();
        for (OrcLib lib : OrcLib.loadLibList()) {
            ids.add(lib.getId());
        }
        return ids;
    }

    /**
     * Gives the path a font with id n is written to; for example, n = 1 gives tessdataDir +
     * "font_1.dat.traineddata".
     */
    private static File fontFile(int n) {
        return new File(SpiritStorageConfig.tessdataDir + "font_" + n + ".dat.traineddata");
    }

    @Test
    public void pagesFromTheServerAndLoadMore() throws Exception {
        StubServer.setFonts(20);
        open();
        // With 20 fonts on the server, the first page shows 15 rows, and the load-more supplies
        // the other 5.
        assertTrue(waitFor(() -> rows(list()) == 15, 15000));
        PullLayout pull = activity.findViewById(R.id.script_font_pull_view);
        // a load-more that fails keeps the list and can be tried again
        int port = new URL(StubServer.baseUrl()).getPort();
        StubServer.stop();
        pull.startLoadMore();
        assertTrue(waitFor(() -> !pull.isLoadingMore(), 15000));
        idle(100);
        // A failed load-more leaves the state layout hidden, so the 15 loaded rows stay on screen
        // and no error page replaces them.
        assertEquals(View.GONE, activity.findViewById(R.id.script_font_state_layout).getVisibility());
        StubServer.start(port);
        StubServer.setFonts(20);
        pull.startLoadMore();
        // After the retry, 15 + 5 = 20 rows are shown.
        assertTrue(waitFor(() -> rows(list()) == 20, 15000));
    }

    @Test
    public void downloadInstallsAndRegistersOnlyFontsWithTheRightMd5() {
        StubServer.setFonts(2);
        // Font 2 is served with content that does not match its listed MD5, so its download must
        // be rejected.
        StubServer.corruptFont(2);
        open();
        assertTrue(waitFor(() -> rows(list()) == 2, 15000));
        assertEquals("下载", action(0).getText().toString());
        action(0).performClick();
        assertTrue(waitFor(() -> registered().contains(1), 15000));
        // The installed file hashes to the value StubServer publishes for font_1.dat.
        assertEquals(StubServer.md5Of("/files/fonts/font_1.dat"), HashUtils.md5File(fontFile(1)));
        assertTrue(waitFor(() -> "已安装".equals(action(0).getText().toString()), 15000));

        action(1).performClick();
        // After the checksum mismatch, the corrupt file is deleted and the registry still holds
        // only font 1.
        assertTrue(toastShown("字库文件校验失败，已删除"));
        assertFalse(fontFile(2).exists());
        assertEquals(List.of(1), registered());
    }

    @Test
    public void registryDropsFontsWhoseFileIsMissingOrChanged() throws Exception {
        // Three entries are registered: font 1 with its own file and matching MD5; font 2 with a
        // file but the MD5 of font_1.dat; and font 3 with no file written at all.
        fontFile(1).getParentFile().mkdirs();
        for (int n = 1; n <= 3; n++) {
            if (n != 3) {
                Files.write(fontFile(n).toPath(), ("font " + n).getBytes(StandardCharsets.UTF_8));
            }
            String md5 = StubServer.md5Of("/files/fonts/font_1.dat");
            OrcLib.upsertLib(ProductMessage.ProductSummary.newBuilder().setId(n).setName("字库" + n).setVersion("1")
                    .setMd5(n == 2 ? md5 : HashUtils.md5File(fontFile(n))).setPreName("font_" + n + ".dat").build());
        }
        open();
        assertTrue(waitFor(() -> rows(list()) == 3, 15000));
        // Only font 1 survives: font 2's stored MD5 differs from its file, and font 3 has no file.
        assertEquals(List.of(1), registered());
    }
}
