package com.veltevio.spirit.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.veltevio.spirit.AppTestBase;
import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.content.UriMapper;
import com.veltevio.spirit.orclib.OrcLib;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.provider.RuntimeState;
import com.veltevio.spirit.script4.ScriptEngineUpdater;
import com.veltevio.spirit.util.FileUtils;
import com.veltevio.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;

/** Engine files from assets and online, the OCR font registry, the forwarding provider. */
public class EngineFilesTest extends AppTestBase {

    private static File engineDir() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "tengine");
    }

    /** Runs ScriptEngineUpdater.checkUpdate against the stand-in and returns {hasNew, downloadOk}. */
    private static boolean[] checkUpdate() {
        return checkUpdate(ServerUrls.url(ServerUrls.PATH_ENGINE_UPDATE));
    }

    private static boolean[] checkUpdate(String url) {
        final boolean[] result = new boolean[3];
        ScriptEngineUpdater.checkUpdate(RuntimeEnvironment.getApplication(), url,
                (hasNew, ok) -> {
                    result[0] = hasNew;
                    result[1] = ok;
                    result[2] = true;
                });
        assertTrue("update answered", waitFor(() -> result[2], 15000));
        return result;
    }

    @Test
    public void engineInstallsFromAssetsShowsVersionAndUpdatesOnlineWithMd5Check() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileUtils.deletePath(engineDir().getPath());
        assertEquals("未知(1.9.18)", ScriptEngineUpdater.getVersionInfo());

        ScriptEngineUpdater.initEngine(app);
        assertEquals("1.9.18", ScriptEngineUpdater.getVersionInfo());
        for (String name : new String[]{"libtengine.1.9.18_x86.so", "xx_script_sdk.1.9.18.dex", "cmd_proxy.sh", "noroot/te_nohup"}) {
            assertTrue(name, new File(engineDir(), name).isFile());
        }
        assertTrue("script assets unzipped", new File(engineDir(), "script_assets").isDirectory());
        assertFalse("only the app writes engine code", Files.getPosixFilePermissions(
                new File(engineDir(), "xx_script_sdk.1.9.18.dex").toPath()).contains(PosixFilePermission.OTHERS_WRITE));

        // no answer to read: nothing to do
        assertTrue(Arrays.equals(new boolean[]{false, false, true}, checkUpdate(StubServer.baseUrl() + "/no/update.json")));
        // same version online: nothing to do
        StubServer.publishEngine("1.9.18", false);
        assertTrue(Arrays.equals(new boolean[]{false, false, true}, checkUpdate()));
        // a newer version whose file does not match its md5 leaves the installed engine alone
        StubServer.publishEngine("1.9.19", true);
        assertTrue(Arrays.equals(new boolean[]{true, false, true}, checkUpdate()));
        assertEquals("1.9.18", ScriptEngineUpdater.getDataVersion(app));
        assertTrue(new File(engineDir(), "xx_script_sdk.1.9.18.dex").isFile());
        // a good download replaces it; the running engine is still the old one
        StubServer.publishEngine("1.9.19", false);
        assertTrue(Arrays.equals(new boolean[]{true, true, true}, checkUpdate()));
        assertEquals("1.9.19(1.9.18)", ScriptEngineUpdater.getVersionInfo());
        assertFalse(new File(engineDir(), "libtengine.1.9.18_arm.so").exists());
        assertFalse(new File(engineDir(), "xx_script_sdk.1.9.18.dex").exists());
        assertFalse(new File(engineDir(), "libtengine.1.9.19_arm.so_tmp").exists());
    }

    private static ProductMessage.ProductSummary font(int id, String version) {
        return ProductMessage.ProductSummary.newBuilder().setId(id).setName("字库" + id).setVersion(version)
                .setDownloadUrl("/files/fonts/font_" + id + ".dat").setMd5("md5-" + id + "-" + version).setPreName("chi_" + id).build();
    }

    @Test
    public void fontRegistryKeepsOneEntryPerIdAndDropsBrokenEntries() throws Exception {
        new File(SpiritStorageConfig.ocrInfoFile).delete();
        assertTrue(OrcLib.loadLibList().isEmpty());
        OrcLib.upsertLib(font(1, "1.0"));
        OrcLib.upsertLib(font(2, "2.0"));
        OrcLib.upsertLib(font(1, "1.1"));
        ArrayList<OrcLib> libs = OrcLib.loadLibList();
        assertEquals(2, libs.size());
        assertEquals("1.1", libs.get(0).getVersion());
        assertEquals("md5-1-1.1", libs.get(0).getMd5());
        assertTrue(OrcLib.isOutdated(libs, 1, "1.2"));
        assertFalse(OrcLib.isOutdated(libs, 1, "1.1"));
        assertFalse(OrcLib.isOutdated(libs, 3, "9.0"));

        // an entry missing a key is dropped, the rest kept; an unreadable file is an empty list
        try (FileWriter w = new FileWriter(SpiritStorageConfig.ocrInfoFile)) {
            w.write("{\"orc_lib_list\":[{\"id\":5,\"name\":\"x\"},{\"id\":6,\"name\":\"y\",\"version\":\"1\","
                    + "\"downloadUrl\":\"u\",\"md5\":\"m\",\"pre_name\":\"p\"}]}");
        }
        libs = OrcLib.loadLibList();
        assertEquals(1, libs.size());
        assertEquals(6, libs.get(0).getId());
        try (FileWriter w = new FileWriter(SpiritStorageConfig.ocrInfoFile)) {
            w.write("not json");
        }
        assertTrue(OrcLib.loadLibList().isEmpty());
    }

    /** A provider of this process that answers with the uri it was asked for. */
    public static class EchoProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"uri"});
            cursor.addRow(new Object[]{uri.toString()});
            return cursor;
        }
        public String getType(Uri uri) { return "vnd.test/" + uri.getAuthority(); }
        public Uri insert(Uri uri, ContentValues values) { return uri.buildUpon().appendPath("1").build(); }
        public int delete(Uri uri, String s, String[] a) { return uri.getAuthority().equals("echo.real") ? 4 : -1; }
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 2; }
    }

    @Test
    public void forwardingProviderSendsEveryCallToTheMappedProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "echo.real";
        Robolectric.buildContentProvider(EchoProvider.class).create(info);
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri proxy = Uri.parse("content://" + UriMapper.getProxyAuthority() + "/echo.real/items/5?x=1");

        Cursor cursor = resolver.query(proxy, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("content://echo.real/items/5?x=1", cursor.getString(0));
        assertEquals("vnd.test/echo.real", resolver.getType(proxy));
        assertEquals("content://echo.real/items/5/1?x=1", String.valueOf(resolver.insert(proxy, new ContentValues())));
        assertEquals(4, resolver.delete(proxy, null, null));

        // no provider behind the uri: an empty cursor, nothing else
        Uri nowhere = Uri.parse("content://" + UriMapper.getProxyAuthority() + "/nobody.here/items");
        assertEquals(0, resolver.query(nowhere, null, null, null, null).getCount());
        assertNull(resolver.getType(nowhere));
        assertEquals(0, resolver.delete(nowhere, null, null));

        // switched off: nothing is forwarded
        RuntimeState.disabled = true;
        try {
            assertNull(resolver.query(proxy, null, null, null, null));
            assertEquals(0, resolver.delete(proxy, null, null));
            assertEquals(proxy, resolver.insert(proxy, new ContentValues()));
        } finally {
            RuntimeState.disabled = false;
        }
    }
}
