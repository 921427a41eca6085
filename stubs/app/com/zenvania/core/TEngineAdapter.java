/*
 * Stand-in for the closed script engine (com.zenvania.core.TEngineAdapter, the in-process engine of
 * mode 4; ShellClient extends it for the shell-server modes).
 *
 * A script here is a plain text file, one command per line, run on a worker thread:
 *   log <text>      reports the text as play event 11 (relayed to the IDE callback) and appends it
 *                   to the app's script log file
 *   sleep <ms>      waits; stop() interrupts it
 *   runapp <pkg>    asks the app to open a package (play event 9)
 *   stop            the script stops itself (play event 8)
 *   error <text>    the script fails (play event 2)
 * Blank lines and lines starting with '#' or '--' are skipped. An unknown command is a load error
 * (play event 1) before anything runs.
 *
 * Events: a missing file is init event 3; a run reports play 3 (start), then 4 (end) or 5 (stopped
 * through stop()). A network script first asks the verify host (a licence server): no answer is init
 * event 0, a refusal init event 7, a grant init event 4 before the run.
 */
package com.zenvania.core;

import android.graphics.Point;

import com.zenvania.apputils.ScriptEnvironment;
import com.zenvania.apputils.delegate.AppInfoDelegate;
import com.zenvania.apputils.delegate.ScreenDelegate;
import com.veltevio.spirit.config.LogFormats;
import com.zenvania.shellserver.utils.LogTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TEngineAdapter implements ITEngineAdapter {

    private static final String TAG = "TEngineAdapter";

    // The map stays the caller's: hosts set after construction are seen by later runs.
    protected final HashMap<String, String> mHosts;
    protected final ITEngineCallback mInitCallback;
    protected final ITEngineCallback mPlayCallback;

    private volatile boolean mInited = false;
    private PlayThread mPlayThread = null;

    public TEngineAdapter(HashMap<String, String> hosts, ITEngineCallback initCallback, ITEngineCallback playCallback) {
        this.mHosts = hosts != null ? hosts : new HashMap<String, String>();
        this.mInitCallback = initCallback;
        this.mPlayCallback = playCallback;
    }

    /**
     * Whether the environment this connection needs was set up.
     */
    protected boolean isEnvReady() {
        return TEngineEnv.isInited();
    }

    protected int getProductId() {
        return TEngineHostConfig.getProduct();
    }

    protected int getEnvMode() {
        return TEngineEnv.getMode();
    }

    @Override
    public void init(boolean firstTime) {
        mInited = isEnvReady();
        LogTool.log(TAG, "init firstTime=" + firstTime + ", envReady=" + mInited);
    }

    @Override
    public void runLocal(String filePath) {
        start(new PlayThread(filePath, null, null));
    }

    @Override
    public void runNetwork(byte[] userInfoBytes, long uin, String loginKey, String filePath, int scriptId, long pcid) {
        start(new PlayThread(filePath, null, new Licence(userInfoBytes, uin, loginKey, scriptId, pcid)));
    }

    @Override
    public void runNetworkXsp3(byte[] userInfoBytes, long uin, String loginKey, String filePath, String smallFilePath, int scriptId) {
        start(new PlayThread(filePath, smallFilePath, new Licence(userInfoBytes, uin, loginKey, scriptId, 0)));
    }

    @Override
    public void stop() {
        PlayThread thread;
        synchronized (this) {
            thread = mPlayThread;
            mPlayThread = null;
        }
        if (thread != null) {
            LogTool.log(TAG, "stop " + thread.getName());
            thread.stopRequested = true;
            thread.interrupt();
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return mPlayThread != null && mPlayThread.isAlive();
    }

    private void start(PlayThread thread) {
        // 同一连接同时只运行一个脚本
        stop();
        synchronized (this) {
            mPlayThread = thread;
        }
        thread.start();
    }

    private void initEvent(int type, int code, String message) {
        LogTool.log(TAG, "init event " + type + ", " + code + ", " + message);
        if (mInitCallback != null) {
            mInitCallback.OnCallback(type, code, message);
        }
    }

    private void playEvent(int type, int code, String message) {
        LogTool.log(TAG, "play event " + type + ", " + code + ", " + message);
        if (mPlayCallback != null) {
            mPlayCallback.OnCallback(type, code, message);
        }
    }

    private static String screenText() {
        ScreenDelegate screen = ScriptEnvironment.get().getScreenDelegate();
        if (screen == null) {
            return "";
        }
        Point p = screen.getScreenSize();
        return p == null ? "" : p.x + "x" + p.y;
    }

    private static class Licence {
        final byte[] userInfoBytes;
        final long uin;
        final String loginKey;
        final int scriptId;
        final long pcid;

        Licence(byte[] userInfoBytes, long uin, String loginKey, int scriptId, long pcid) {
            this.userInfoBytes = userInfoBytes;
            this.uin = uin;
            this.loginKey = loginKey;
            this.scriptId = scriptId;
            this.pcid = pcid;
        }
    }

    private static class ScriptError extends Exception {
        final int line;

        ScriptError(int line, String message) {
            super(message);
            this.line = line;
        }
    }

    /**
     * One run of one script file.
     */
    private class PlayThread extends Thread {
        final String filePath;
        final String smallFilePath;
        final Licence licence;
        volatile boolean stopRequested = false;

        PlayThread(String filePath, String smallFilePath, Licence licence) {
            super("TEngine-play");
            this.filePath = filePath;
            this.smallFilePath = smallFilePath;
            this.licence = licence;
        }

        @Override
        public void run() {
            if (!mInited) {
                end(true, 13, 0, "engine environment is not initialised");
                return;
            }
            if (licence != null) {
                LicenceClient answer = LicenceClient.verify(mHosts.get(TEngineHost.HOST_VERIFY), licence.userInfoBytes,
                        licence.uin, licence.loginKey, licence.scriptId, licence.pcid, getProductId(), getEnvMode(), screenText());
                if (answer.result == LicenceClient.NETWORK_ERROR) {
                    end(true, 0, answer.code, answer.message);
                    return;
                }
                if (answer.result == LicenceClient.REFUSED) {
                    end(true, 7, answer.code, answer.message);
                    return;
                }
                initEvent(4, answer.code, answer.message);
            }
            if (filePath == null || !new File(filePath).isFile()) {
                end(true, 3, 0, String.valueOf(filePath));
                return;
            }
            if (smallFilePath != null && !new File(smallFilePath).isFile()) {
                end(true, 3, 0, smallFilePath);
                return;
            }
            List<String[]> commands;
            try {
                commands = load(filePath);
            } catch (ScriptError e) {
                end(false, 1, e.line, e.getMessage());
                return;
            }
            AppInfoDelegate appInfo = ScriptEnvironment.get().getAppInfoDelegate();
            LogTool.log(TAG, "play " + filePath + ", mode " + getEnvMode() + ", screen " + screenText()
                    + ", target pid " + (appInfo == null ? 0 : appInfo.getPidForSeniorPlugin()));
            if (stopRequested) {
                end(false, 5, 0, "");
                return;
            }
            playEvent(3, 0, filePath);
            try {
                for (int i = 0; i < commands.size(); i++) {
                    if (stopRequested) {
                        break;
                    }
                    String[] cmd = commands.get(i);
                    int line = Integer.parseInt(cmd[0]);
                    String name = cmd[1];
                    String arg = cmd[2];
                    if ("log".equals(name)) {
                        LogTool.log("Script", arg);
                        writeScriptLog(arg);
                        playEvent(11, line, arg);
                    } else if ("sleep".equals(name)) {
                        Thread.sleep(Long.parseLong(arg));
                    } else if ("runapp".equals(name)) {
                        playEvent(9, line, arg);
                    } else if ("stop".equals(name)) {
                        end(false, 8, line, "");
                        return;
                    } else if ("error".equals(name)) {
                        end(false, 2, line, arg);
                        return;
                    }
                }
            } catch (InterruptedException e) {
                // stop() 中断了 sleep
            }
            end(false, 4, 0, "");
        }

        /**
         * Appends a line to the script log the app shows (LogFormats.scriptLogFormat; a local script is id 0).
         */
        private void writeScriptLog(String text) {
            File file = new File(String.format(Locale.ENGLISH, LogFormats.scriptLogFormat, licence == null ? 0 : licence.scriptId));
            file.getParentFile().mkdirs();
            FileWriter writer = null;
            try {
                writer = new FileWriter(file, true);
                writer.write(text + "\n");
            } catch (IOException e) {
                LogTool.log(TAG, "script log not written: " + e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * Leaves the connection first, so that a stop() from an event handler does not hit this run,
         * then reports the last event. A run that was asked to stop always ends in play event 5.
         */
        private void end(boolean init, int type, int code, String message) {
            synchronized (TEngineAdapter.this) {
                if (mPlayThread == this) {
                    mPlayThread = null;
                }
            }
            if (stopRequested) {
                playEvent(5, 0, "");
            } else if (init) {
                initEvent(type, code, message);
            } else {
                playEvent(type, code, message);
            }
        }
    }

    private static List<String[]> load(String path) throws ScriptError {
        List<String[]> commands = new ArrayList<String[]>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String text;
            int line = 0;
            while ((text = reader.readLine()) != null) {
                line++;
                text = text.trim();
                if (text.length() == 0 || text.startsWith("#") || text.startsWith("--")) {
                    continue;
                }
                int space = text.indexOf(' ');
                String name = space < 0 ? text : text.substring(0, space);
                String arg = space < 0 ? "" : text.substring(space + 1).trim();
                if ("sleep".equals(name)) {
                    try {
                        if (Long.parseLong(arg) < 0) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        throw new ScriptError(line, "line " + line + ": sleep needs milliseconds: " + arg);
                    }
                } else if ("runapp".equals(name)) {
                    if (arg.length() == 0) {
                        throw new ScriptError(line, "line " + line + ": runapp needs a package name");
                    }
                } else if (!"log".equals(name) && !"stop".equals(name) && !"error".equals(name)) {
                    throw new ScriptError(line, "line " + line + ": unknown command " + name);
                }
                commands.add(new String[]{String.valueOf(line), name, arg});
            }
        } catch (java.io.IOException e) {
            throw new ScriptError(0, "cannot read " + path + ": " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (java.io.IOException e) {
                }
            }
        }
        return commands;
    }
}
