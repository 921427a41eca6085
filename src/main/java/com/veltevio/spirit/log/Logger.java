/*
 * Every tag is prefixed with "Spirit-" before it reaches android.util.Log. String.valueOf prints a
 * null message as "null" instead of throwing.
 */
package com.veltevio.spirit.log;

import android.util.Log;

/**
 * App-wide log helper over android.util.Log. Debug output (log/d/debug/info) is written only
 * while debugEnabled is set; warnings and errors are always written.
 */
public class Logger {

    private static final String PREFIX = "Spirit-";

    // 调试日志开关，也传给引擎的日志工具
    public static boolean debugEnabled = true;

    // 调试包标记，AppContext.init 按应用的 debuggable 标志设置
    public static boolean isDebug = false;

    /**
     * Reads the same field the debug-level methods check. It is read on each call, so changing
     * debugEnabled takes effect immediately.
     */
    public static boolean isLogEnabled() {
        return debugEnabled;
    }

    public static void log(String tag, String msg) {
        if (debugEnabled) {
            // log and info both write at INFO level; only d and debug use Log.d.
            Log.i(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void log(String tag, Throwable e) {
        if (debugEnabled) {
            // Passing the throwable as the third argument also prints its stack trace.
            Log.i(PREFIX + tag, String.valueOf(e), e);
        }
    }

    public static void d(String tag, String msg) {
        if (debugEnabled) {
            Log.d(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (debugEnabled) {
            Log.i(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable e) {
        Log.e(PREFIX + tag, String.valueOf(e), e);
    }

    /**
     * error and logError are plain aliases of e.
     */
    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, Throwable e) {
        e(tag, e);
    }

    public static void logError(String tag, Throwable e) {
        e(tag, e);
    }
}
