/*
 * Compares the device screen against a script's supported resolutions. Every size is normalised to
 * portrait as min by max, so orientation never affects a match. Exact matches decide support,
 * while findBestResolution scores the closest aspect ratio and breaks ties by width.
 */
package com.veltevio.spirit.script;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.veltevio.spirit.proto.PlatformTypes;
import com.veltevio.spirit.util.AppContext;

import java.util.List;

/**
 * 脚本支持的分辨率与本机屏幕的比较。宽高都按竖屏（短边为宽）比较
 */
public class ResolutionUtils {

    // 按 360dp 屏宽换算 dpi：720 -> 320，1080 -> 480
    private static final int BASE_WIDTH_DP = 360;

    public static boolean isCurrentResolutionSupported(Context context, List<PlatformTypes.ResolutionInfo> resolutions) {
        Point screen = screenSize(context);
        return containsResolution(screen.x, screen.y, resolutions);
    }

    public static boolean containsResolution(int width, int height, List<PlatformTypes.ResolutionInfo> resolutions) {
        if (resolutions == null) {
            return false;
        }
        // For example, 2340x1080 and 1080x2340 both become w=1080, h=2340.
        int w = Math.min(width, height);
        int h = Math.max(width, height);
        for (PlatformTypes.ResolutionInfo info : resolutions) {
            if (Math.min(info.getWidth(), info.getHeight()) == w && Math.max(info.getWidth(), info.getHeight()) == h) {
                return true;
            }
        }
        return false;
    }

    public static int getDensityForWidth(int width) {
        return width * 160 / BASE_WIDTH_DP;
    }

    /**
     * 宽高比最接近本机屏幕的一项，比例相同时取宽度最接近的。列表为空返回 null
     */
    public static PlatformTypes.ResolutionInfo findBestResolution(List<PlatformTypes.ResolutionInfo> resolutions) {
        if (resolutions == null || resolutions.isEmpty()) {
            return null;
        }
        Point screen = screenSize(AppContext.getContext());
        // screenSize yields 0x0 without a context, so a 16:9 ratio is assumed in that case.
        double screenRatio = screen.x > 0 ? (double) screen.y / screen.x : 16.0 / 9;
        PlatformTypes.ResolutionInfo best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestWidthDiff = Integer.MAX_VALUE;
        for (PlatformTypes.ResolutionInfo info : resolutions) {
            int w = Math.min(info.getWidth(), info.getHeight());
            int h = Math.max(info.getWidth(), info.getHeight());
            // Zero or negative sizes would divide by zero in the ratio, so they are skipped; if
            // every entry is skipped, the result is null.
            if (w <= 0) {
                continue;
            }
            double ratioDiff = Math.abs((double) h / w - screenRatio);
            int widthDiff = Math.abs(w - screen.x);
            // The 1e-6 tolerance treats near-equal floating ratios as equal. Example for a
            // 1080x2340 screen (ratio 2.1667): 720x1280 differs by 0.389 and 1080x2160 by 0.167,
            // so 1080x2160 wins. Between 720x1440 and 1080x2160, both at 2.0, width 1080 is 0 away
            // and wins.
            if (ratioDiff < bestRatioDiff - 1e-6 || (Math.abs(ratioDiff - bestRatioDiff) <= 1e-6 && widthDiff < bestWidthDiff)) {
                best = info;
                bestRatioDiff = ratioDiff;
                bestWidthDiff = widthDiff;
            }
        }
        return best;
    }

    /**
     * 屏幕物理像素，竖屏方向
     */
    private static Point screenSize(Context context) {
        Point point = new Point();
        // A null context gives 0x0; a missing window service falls back to the display metrics.
        WindowManager wm = context == null ? null : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealSize(point);
        } else if (context != null) {
            point.x = context.getResources().getDisplayMetrics().widthPixels;
            point.y = context.getResources().getDisplayMetrics().heightPixels;
        }
        return new Point(Math.min(point.x, point.y), Math.max(point.x, point.y));
    }
}
