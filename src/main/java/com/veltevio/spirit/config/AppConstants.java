package com.veltevio.spirit.config;

public class AppConstants {

    // 下载好的 apk 的文件权限 rw-r--r--，安装器要能读到
    public static final int APK_FILE_MODE = 0644;
}
