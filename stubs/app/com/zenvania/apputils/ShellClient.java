/*
 * Stand-in for the closed script engine (com.zenvania.apputils.ShellClient): the engine connection
 * of the shell-server modes (5 shell server, 6 hybrid). The real client talks to the server process;
 * this stand-in runs the script in-process like TEngineAdapter, once ShellClientEnv was prepared.
 */
package com.zenvania.apputils;

import android.os.RemoteException;

import com.veltevio.spirit.script2.ImageCallback;
import com.zenvania.apputils.ingame.IInGameDataProvider;
import com.zenvania.core.ITEngineCallback;
import com.zenvania.core.TEngineAdapter;
import com.zenvania.shellserver.utils.LogTool;

import java.util.HashMap;

public class ShellClient extends TEngineAdapter {

    private static final String TAG = "ShellClient";

    private static volatile int sScriptEnvironmentMode = 5;

    private final String mRunClassName;
    private final int mProductId;
    private final boolean mRoot;

    /**
     * @param runClassName app class the server reports back to
     * @param hosts        verify / heartbeat / feedback hosts (TEngineHost keys)
     * @param productId    product sent to the verify host
     * @param root         whether the server runs as root
     */
    public ShellClient(String runClassName, HashMap<String, String> hosts, int productId, boolean root,
                       ITEngineCallback initCallback, ITEngineCallback playCallback) {
        super(hosts, initCallback, playCallback);
        this.mRunClassName = runClassName;
        this.mProductId = productId;
        this.mRoot = root;
    }

    /**
     * @param mode 4 in game, 5 shell server, 6 hybrid
     */
    public static void setScriptEnvironmentMode(int mode) {
        sScriptEnvironmentMode = mode;
    }

    @Override
    protected boolean isEnvReady() {
        if (!ShellClientEnv.isInited()) {
            return false;
        }
        try {
            Class.forName(mRunClassName);
        } catch (Exception e) {
            LogTool.log(TAG, "run class not found: " + mRunClassName);
            return false;
        }
        LogTool.log(TAG, "server ready, root=" + mRoot + "/" + ShellClientEnv.isRoot()
                + ", notHybrid=" + ShellClientEnv.isNotHybrid() + ", run class " + mRunClassName);
        return true;
    }

    @Override
    protected int getProductId() {
        return mProductId;
    }

    @Override
    protected int getEnvMode() {
        return sScriptEnvironmentMode;
    }

    /**
     * Writes a screenshot to path through the app's in-game data provider.
     *
     * @param mode rotation mode of the image
     */
    public void takeScreenShot(final String path, int mode) {
        IInGameDataProvider provider = ScriptEnvironment.get().getInGameDataProvider();
        if (provider == null) {
            LogTool.log(TAG, "takeScreenShot: no screen source for " + path);
            return;
        }
        provider.takeScreenshot(path, mode, new ImageCallback() {
            @Override
            public void onSendImage(String imagePath, boolean ok) throws RemoteException {
                LogTool.log(TAG, "takeScreenShot " + imagePath + " ok=" + ok);
            }
        });
    }
}
