package com.veltevio.spirit.util;

/**
 * Compares dotted version names part by part as numbers ("1.10" is above "1.9"; a missing
 * part counts as 0). Gives exactly -1, 0 or 1. A part that is not a number throws
 * NumberFormatException.
 */
public class VersionComparator {

    public static int compare(String a, String b) {
        String[] pa = split(a);
        String[] pb = split(b);
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            long va = i < pa.length ? parse(pa[i]) : 0;
            long vb = i < pb.length ? parse(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static String[] split(String version) {
        if (version == null || version.trim().isEmpty()) {
            return new String[0];
        }
        return version.trim().split("\\.");
    }

    private static long parse(String part) {
        return part.isEmpty() ? 0 : Long.parseLong(part.trim());
    }
}
