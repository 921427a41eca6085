package com.veltevio.spirit.agreement;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.FileUtils;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * Which server the app talks to. The production and test base addresses come from
 * assets/spirit_config.json ("server_base", "test_server_base"); testEnvironment (pref
 * TEST_SERVER_CONFIG) picks the test one. setServerBase overrides both, e.g. to point the app at
 * a server on 127.0.0.1.
 */
public class ServerEnvironment {

    private static final String TAG = "ServerEnvironment";
    public static final String CONFIG_ASSET = "spirit_config.json";
    public static final String PREF_TEST_SERVER = "TEST_SERVER_CONFIG";

    /** Shows the production/test switch in the settings screen (debuggable builds). */
    public static boolean testConfigOverride = false;
    public static boolean testEnvironment = false;

    private static String productionBase = "";
    private static String testBase = "";
    private static String overrideBase;
    private static boolean loaded;

    /**
     * Reads the base addresses and the saved test switch. Safe to call more than once.
     */
    public static void init(Context context) {
        if (load(context)) {
            ServerUrls.rebuild();
        }
    }

    /**
     * True when this call read the configuration.
     */
    private static boolean load(Context context) {
        synchronized (ServerEnvironment.class) {
            if (loaded || context == null) {
                return false;
            }
            JSONObject config = readConfig(context);
            if (config == null) {
                return false;
            }
            productionBase = trimBase(config.optString("server_base", ""));
            testBase = trimBase(config.optString("test_server_base", ""));
            testEnvironment = PreferenceUtils.getBoolean(PREF_TEST_SERVER, false);
            testConfigOverride = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            loaded = true;
            Logger.log(TAG, "server base " + productionBase + ", test " + testBase + ", test on " + testEnvironment);
            return true;
        }
    }

    /**
     * The base address every URL starts with, without a trailing slash; "" when none is known.
     */
    public static String getServerBase() {
        synchronized (ServerEnvironment.class) {
            if (overrideBase != null) {
                return overrideBase;
            }
        }
        if (!loaded) {
            init(AppContext.getContext());
        }
        synchronized (ServerEnvironment.class) {
            if (testEnvironment && !TextUtils.isEmpty(testBase)) {
                return testBase;
            }
            return productionBase;
        }
    }

    /**
     * Points the app at another server, e.g. "http://127.0.0.1:" + port; null goes back to the
     * configured addresses.
     */
    public static void setServerBase(String base) {
        synchronized (ServerEnvironment.class) {
            overrideBase = base == null ? null : trimBase(base);
        }
        Logger.log(TAG, "server base set to " + base);
        ServerUrls.rebuild();
    }

    /**
     * assets/spirit_config.json as JSON, null when it cannot be read.
     */
    public static JSONObject readConfig(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(CONFIG_ASSET);
            return new JSONObject(FileUtils.readString(in, "UTF-8"));
        } catch (Exception e) {
            Logger.log(TAG, "cannot read " + CONFIG_ASSET + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static String trimBase(String base) {
        String b = base.trim();
        while (b.endsWith("/")) {
            b = b.substring(0, b.length() - 1);
        }
        return b;
    }
}
