package com.veltevio.spirit.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScriptFontActivityTest extends SettingTestBase {

    private ScriptFontActivity activity;

    @Before
    public void noFontsInstalled() {
        new File(SpiritStorageConfig.ocrInfoFile).delete();
        File[] files = new File(SpiritStorageConfig.tessdataDir).listFiles();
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

    private int rows() {
        return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
    }

    private TextView action(int position) {
        list().measure(1000, 2000);
        list().layout(0, 0, 1000, 2000);
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_script_font_action);
    }

    private static List<Integer> registered() {
        List<Integer> ids = new ArrayList<>();
        for (OrcLib lib : OrcLib.loadLibList()) {
            ids.add(lib.getId());
        }
        return ids;
    }

    private static File fontFile(int n) {
        return new File(SpiritStorageConfig.tessdataDir + "font_" + n + ".dat.traineddata");
    }

    @Test
    public void pagesFromTheServerAndLoadMore() {
        StubServer.setFonts(20);
        open();
        assertTrue(waitFor(() -> rows() == 15, 10000));
        PullLayout pull = activity.findViewById(R.id.script_font_pull_view);
        pull.startLoadMore();
        assertTrue(waitFor(() -> rows() == 20, 10000));
    }

    @Test
    public void downloadInstallsAndRegistersOnlyFontsWithTheRightMd5() {
        StubServer.setFonts(2);
        StubServer.corruptFont(2);
        open();
        assertTrue(waitFor(() -> rows() == 2, 10000));
        assertEquals("下载", action(0).getText().toString());
        action(0).performClick();
        assertTrue(waitFor(() -> registered().contains(1), 10000));
        assertEquals(StubServer.md5Of("/files/fonts/font_1.dat"), HashUtils.md5File(fontFile(1)));
        assertTrue(waitFor(() -> "已安装".equals(action(0).getText().toString()), 5000));

        ShadowToast.reset();
        action(1).performClick();
        assertTrue(waitFor(() -> activity.getString(R.string.font_item_md5_fail).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(fontFile(2).exists());
        assertEquals(List.of(1), registered());
    }

    @Test
    public void registryDropsFontsWhoseFileIsMissingOrChanged() throws Exception {
        for (int n = 1; n <= 3; n++) {
            byte[] content = ("font " + n).getBytes(StandardCharsets.UTF_8);
            fontFile(n).getParentFile().mkdirs();
            if (n != 3) {
                try (FileOutputStream out = new FileOutputStream(fontFile(n))) {
                    out.write(content);
                    out.write(n == 2 ? 1 : 0);
                }
            }
            File good = File.createTempFile("font", "dat");
            try (FileOutputStream out = new FileOutputStream(good)) {
                out.write(content);
                out.write(0);
            }
            OrcLib.upsertLib(ProductMessage.ProductSummary.newBuilder().setId(n).setName("字库" + n).setVersion("1")
                    .setMd5(HashUtils.md5File(good)).setPreName("font_" + n + ".dat").setDownloadUrl("").build());
        }
        open();
        assertTrue(waitFor(() -> rows() == 3, 10000));
        assertEquals(List.of(1), registered());
    }
}
