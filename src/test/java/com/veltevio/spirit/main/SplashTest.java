/*
 * Drives SplashActivity against StubServer. The tests cover a splash that syncs config and ignores
 * back, a cached ad that is tapped through to MainActivity and a web page, a banner ad whose click
 * check is refused and then retried after a failed request, and a cached entry that no longer
 * reads. Ads reach the cache the same way the app fetches them: splashWithAd publishes one ad,
 * starts the main screen and waits for the ad's image file, and only then builds a splash that
 * finds the ad cached.
 */
package com.veltevio.spirit.main;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.model.PersistedRecord;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.module.common.view.activity.SimpleWebViewActivity;
import com.veltevio.spirit.module.script.view.activity.*;
import com.veltevio.spirit.util.HashUtils;
import com.veltevio.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.net.URL;
import java.util.*;

public class SplashTest extends MainTestBase {

    @Test
    public void splashSyncsConfigSwallowsKeysThenMainPullsAds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // dispatchKeyEvent returns true, so back is consumed, and the splash is still not
        // finishing.
        assertTrue(splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        // The splash finishes only after MainActivity has started, and by that point the stub must
        // have received a request of type 18.
        waitStarted(MainActivity.class);
        assertTrue(splash.isFinishing());
        assertTrue(StubServer.requestTypes().contains(18));
        startMain();
        // The main screen's startup is expected to send request types 1901 and 501.
        await(() -> StubServer.requestTypes().containsAll(Arrays.asList(1901, 501)));
    }

    private static SplashActivity splash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A splash built after the cache has been filled is expected to show its ad view; waiting
        // for VISIBLE also covers the time the image takes to load.
        await(() -> vis(splash, R.id.splash_ad_view) == View.VISIBLE);
        return splash;
    }

    private static SplashActivity splashWithAd(String id, int clickControl, int bannerId, String url) {
        StubServer.clearSplashAds();
        StubServer.addSplashAd(id, clickControl, bannerId, url);
        // The cached image is stored under splashDir, named by HashUtils.hash of the ad image's
        // full URL, so the test can locate the file without asking the app.
        File image = new File(SpiritStorageConfig.splashDir + HashUtils.hash(StubServer.baseUrl() + "/files/img/splash_" + id + ".png"));
        startMain();
        await(image::isFile);
        // The short idle and the started() call discard any activity starts from this setup, so
        // the tests see only the starts the ad causes.
        idle(300);
        started();
        return splash();
    }

    @Test
    public void cachedAdShowsAndTapOpensMainAndItsPage() {
        SplashActivity splash = splashWithAd("a1", 0, -1, "/web/promo.html");
        // A splash that shows an ad uses a timeout of 3000.
        assertEquals(3000, SplashActivity.splashTimeout);
        assertEquals(View.VISIBLE, vis(splash, R.id.gp_game_splash_btn_skip));
        click(splash, R.id.gp_game_splash_iv_splash);
        // Because started() is oldest-first, index 0 must be MainActivity and index 1 must be the
        // ad's page, which carries the ad's title and URL.
        List<Intent> opened = started();
        assertEquals(MainActivity.class.getName(), opened.get(0).getComponent().getClassName());
        assertEquals("推广", opened.get(1).getStringExtra("webview_title"));
        assertTrue(opened.get(1).getStringExtra("webview_url").endsWith("/web/promo.html"));
    }

    @Test
    public void bannerAdClickCheckAndRetry() throws Exception {
        // Blocks banner 7 on the stub before tapping an ad made with click control 2 and banner 7;
        // after the tap, request 602 must have been sent and request 601 must not.
        StubServer.setClickBlocked(7, true);
        click(splashWithAd("b1", 2, 7, "").findViewById(R.id.gp_game_splash_iv_splash));
        idle(1500);
        assertTrue(StubServer.requestTypes().contains(602));
        assertFalse(StubServer.requestTypes().contains(601));

        StubServer.setClickBlocked(7, false);
        SplashActivity splash = splash();
        // The port is kept so the server can come back at the same address the app already uses;
        // stopping the server makes the tap's request fail, and the app then shows a common dialog
        // with connect_request_failed.
        int port = new URL(StubServer.baseUrl()).getPort();
        StubServer.stop();
        click(splash, R.id.gp_game_splash_iv_splash);
        String failed = splash.getString(R.string.connect_request_failed);
        await(() -> ShadowDialog.getLatestDialog() != null
                && failed.equals(text(ShadowDialog.getLatestDialog(), R.id.common_dialog_content)));
        StubServer.start(port);
        // Gives the restarted server banner 7's title and page, so the retry can resolve them.
        StubServer.addBanner(7, "活动", "/web/banner.html");
        // Discards earlier starts, so opened collects only the starts caused by the retry.
        started();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_pos));
        List<Intent> opened = new ArrayList<>();
        Intent page = waitStarted(is(SimpleWebViewActivity.class), opened);
        assertEquals("活动", page.getStringExtra("webview_title"));
        assertTrue(page.getStringExtra("webview_url").endsWith("/web/banner.html"));
        // Late starts are added after a short idle; none of them may be MainActivity, so the retry
        // must not open the main screen a second time.
        idle(300);
        opened.addAll(started());
        assertFalse("main screen opened twice", opened.stream().anyMatch(is(MainActivity.class)));
    }

    /** A cached ad whose data no longer reads is passed over: the next one shows, and the server's list replaces the cache. */
    @Test
    public void unreadableCacheEntryIsPassedOver() throws Exception {
        splashWithAd("a1", 0, -1, "/web/promo.html");
        // Places an unreadable record ahead of the good cached ad; splash() must still reach a
        // visible ad view, so the bad entry is passed over.
        addUnreadableCacheEntry();
        splash();
        addUnreadableCacheEntry();
        // Resetting SPLASH_PULL_TIME to 0 and then waiting for it to become positive shows that
        // the main screen fetched the server's list again.
        PreferenceUtils.putLong("SPLASH_PULL_TIME", 0L);
        startMain();
        await(() -> PreferenceUtils.getLong("SPLASH_PULL_TIME", 0L) > 0);
    }

    @SuppressWarnings("unchecked")
    private static void addUnreadableCacheEntry() throws Exception {
        // Reads the cache file as a Java-serialized ArrayList of PersistedRecord, puts a record
        // with a two-byte payload at index 0 ahead of the cached ad, and writes the list back. The
        // file must already exist, which splashWithAd ensures.
        ArrayList<PersistedRecord> records;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(SpiritStorageConfig.splashConfigFile))) {
            records = (ArrayList<PersistedRecord>) in.readObject();
        }
        PersistedRecord unreadable = new PersistedRecord();
        unreadable.payload = new byte[] {0x0A, 0x05};
        records.add(0, unreadable);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(SpiritStorageConfig.splashConfigFile))) {
            out.writeObject(records);
        }
    }
}
