/*
 * Reports root as present when any path in a fixed list of su locations exists. check() does the
 * file lookups on the shared thread pool and delivers the answer on the main handler.
 */
package com.veltevio.spirit.tools;

import com.veltevio.spirit.core.MainHandler;
import com.veltevio.spirit.taskutil.ThreadPool;

import java.io.File;

/**
 * 查找 su 判断是否 root。在后台线程查，结果回到主线程
 */
public class RootChecker {

    public interface Callback {
        void onResult(boolean isRoot);
    }

    public static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
            "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/bin/failsafe/su"
    };

    public static void check(final Callback callback) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The lookup runs off the calling thread; callback must not be null, as it is
                // called later on the main thread.
                final boolean root = isRooted();
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(root);
                    }
                });
            }
        });
    }

    public static boolean isRooted() {
        // Stops at the first existing path; a file that exists but cannot be run still counts.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
