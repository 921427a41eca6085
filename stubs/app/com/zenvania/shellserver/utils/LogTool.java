/*
 * Stand-in for the closed script engine (com.zenvania.shellserver.utils.LogTool): the engine's log
 * switch and log output.
 */
package com.zenvania.shellserver.utils;

import android.util.Log;

public class LogTool {

    private static final String PREFIX = "TEngine-";

    private static volatile boolean sDebug = false;
    private static volatile boolean sLogOpen = true;

    /**
     * @param debug also write debug-level output
     * @param log   write the engine log at all
     */
    public static void setLogOpen(boolean debug, boolean log) {
        sDebug = debug;
        sLogOpen = log;
    }

    public static void log(String tag, String msg) {
        if (!sLogOpen) {
            return;
        }
        if (sDebug) {
            Log.d(PREFIX + tag, String.valueOf(msg));
        } else {
            Log.i(PREFIX + tag, String.valueOf(msg));
        }
    }
}
