package com.veltevio.spirit.net;

import android.content.Context;

import com.veltevio.spirit.agreement.ServerEnvironment;
import com.veltevio.spirit.proto.PlatformTypes;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.util.AppContext;

/**
 * Who is asking: this app's platform, version, channel and script, sent with every request.
 */
public class PlatformManager {

    /** versionName of the app; set by init. */
    public static String appVersion = "";

    private static volatile PlatformManager instance;

    private final PlatformTypes.PlatformType platformType = PlatformTypes.PlatformType.PI_XX_SPIRIT;
    private PlatformTypes.PlatformInfo platformInfo;
    private int scriptId;

    private PlatformManager() {
    }

    public static PlatformManager getInstance() {
        if (instance == null) {
            synchronized (PlatformManager.class) {
                if (instance == null) {
                    instance = new PlatformManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads version, package, channel and script id. Safe to call more than once.
     */
    public synchronized void init(Context context) {
        if (platformInfo != null || context == null) {
            return;
        }
        // The server addresses come from the same config; read them now so ServerUrls is current
        // before the first request.
        ServerEnvironment.init(context);
        appVersion = AppContext.getVersionName(context);
        int channelId = ScriptConfigManager.getInstance().getChannelId();
        scriptId = ScriptConfigManager.getInstance().getScriptId();
        platformInfo = PlatformTypes.PlatformInfo.newBuilder()
                .setId(platformType.getNumber())
                .setAppVersion(appVersion == null ? "" : appVersion)
                .setChannelId(channelId)
                .setPackageName(context.getPackageName())
                .build();
    }

    public PlatformTypes.PlatformInfo getPlatformInfo() {
        if (platformInfo == null) {
            init(AppContext.getContext());
        }
        return platformInfo != null ? platformInfo
                : PlatformTypes.PlatformInfo.newBuilder().setId(platformType.getNumber()).build();
    }

    public PlatformTypes.PlatformType getPlatformType() {
        return platformType;
    }

    public int getScriptId() {
        getPlatformInfo();
        return scriptId;
    }
}
