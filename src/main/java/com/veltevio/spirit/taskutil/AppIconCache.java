/*
 * Returns the launcher icon of an installed app by package name, loading it from PackageManager on
 * a miss. Entries are soft references inside an LruCache whose capacity is fixed once, when the
 * class loads.
 */
package com.veltevio.spirit.taskutil;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.veltevio.spirit.script3.AppBootstrap;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * 对已安装的App的图标加载做缓存
 */
public class AppIconCache {
    /**
     * Capacity is the number of installed packages at class load, at least 1. With LruCache's
     * default sizing each entry counts as one.
     */
    private static final LruCache<String, SoftReference<Drawable>> iconCache;

    static {
        PackageManager pm = AppBootstrap.getPackageManager();
        List<PackageInfo> infos = pm.getInstalledPackages(0);
        iconCache = new LruCache<>(Math.max(1, infos.size()));
    }

    public static Drawable getAppIcon(String packageName) {
        SoftReference<Drawable> reference = iconCache.get(packageName);
        Drawable icon = reference == null ? null : reference.get();
        // A missing package or a cleared soft reference both read as null, so the icon is loaded
        // again; for a missing package, null is cached and looked up afresh on every call.
        if (icon == null) {
            icon = loadAppIcon(packageName);
            iconCache.put(packageName, new SoftReference<>(icon));
        }
        return icon;
    }

    private static Drawable loadAppIcon(String packageName) {
        try {
            PackageManager pm = AppBootstrap.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return info.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
