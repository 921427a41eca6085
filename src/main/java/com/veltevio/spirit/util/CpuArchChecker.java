/*
 * Classifies the device by its first listed ABI, falling back to the older Build.CPU_ABI field.
 */
package com.veltevio.spirit.util;

import android.os.Build;

/**
 * 主 ABI 判断：x86 / 32 位 arm，其余按 arm64
 */
public class CpuArchChecker {

    public static boolean isX86() {
        return primaryAbi().startsWith("x86");
    }

    public static boolean isArm() {
        return primaryAbi().startsWith("armeabi");
    }

    private static String primaryAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        // An empty or null list uses the single-ABI field; null there becomes "", so both checks
        // return false.
        if (abis != null && abis.length > 0 && abis[0] != null) {
            return abis[0];
        }
        String abi = Build.CPU_ABI;
        return abi == null ? "" : abi;
    }
}
