/*
 * Derives every storage path from the work directory once, when the class loads.
 */
package com.veltevio.spirit.agreement;

import com.veltevio.spirit.config.SpiritConfigBase;

/**
 * 存储目录，全部在工作目录下。目录以 "/" 结尾，调用方直接拼文件名。
 * 目录由 AppBootstrap.prepareStorage 创建。
 */
public class SpiritStorageConfig {

    public static final String rootDir = SpiritConfigBase.getWorkDir() + "/";

    // 下载的 apk
    public static final String downloadDir = rootDir + "download/";

    // 闪屏广告图片和缓存
    public static final String splashDir = rootDir + "splash/";
    public static final String splashConfigFile = splashDir + "splash_config.dat";

    // OCR 字库
    public static final String tessdataDir = rootDir + "tessdata/";
    /**
     * The OCR info file lives in rootDir, not in tessdataDir.
     */
    public static final String ocrInfoFile = rootDir + "ocr_info.json";

    // 脚本日志
    public static final String logDir = rootDir + "log/";

    /**
     * Lists the four directories only, not the two file paths.
     */
    public static final String[] STORAGE_DIRS = {downloadDir, splashDir, tessdataDir, logDir};
}
