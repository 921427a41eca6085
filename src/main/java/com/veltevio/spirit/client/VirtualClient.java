/*
 * One shared instance caches the virtual process number. The field starts at -1, meaning not yet
 * parsed, so the first getVPid call parses the process name and later calls return the stored
 * value.
 */
package com.veltevio.spirit.client;

import android.text.TextUtils;

import com.veltevio.spirit.util.AppContext;

/**
 * 本进程在沙盒里的虚拟进程号（vpid）。沙盒给每个虚拟进程起名 "<包名>:p<vpid>"；
 * 不在沙盒进程里时为 0。运行时也可直接设置。
 */
public class VirtualClient {

    private static final VirtualClient sInstance = new VirtualClient();

    private volatile int vpid = -1;

    public static VirtualClient get() {
        return sInstance;
    }

    private VirtualClient() {
    }

    public int getVPid() {
        if (vpid < 0) {
            vpid = parseVPid(AppContext.getProcessName());
        }
        return vpid;
    }

    static int parseVPid(String processName) {
        if (TextUtils.isEmpty(processName)) {
            return 0;
        }
        int colon = processName.lastIndexOf(':');
        // The suffix must start with a 'p' right after the last colon; for example "pkg:p3" gives
        // 3, "pkg:remote" and "pkg:" give 0, and "pkg:p" fails parseInt on an empty string and
        // also gives 0.
        if (colon < 0 || colon + 2 > processName.length() || processName.charAt(colon + 1) != 'p') {
            return 0;
        }
        try {
            return Integer.parseInt(processName.substring(colon + 2));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
