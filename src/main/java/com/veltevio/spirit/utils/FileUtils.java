package com.veltevio.spirit.utils;

import com.veltevio.spirit.log.Logger;

import java.io.File;

public class FileUtils {

    /**
     * 按 unix 权限位（如 0644）开放文件的读、写、执行权限，返回是否都设置成功
     */
    public static boolean openFile(String path, int mode) {
        File file = new File(path);
        if (!file.exists()) {
            Logger.log("FileUtils", "openFile: " + path + " not found");
            return false;
        }
        boolean ok = true;
        // 先按"其他用户"的位设置所有人，再按属主的位设置属主
        ok &= file.setReadable((mode & 0004) != 0, false);
        ok &= file.setWritable((mode & 0002) != 0, false);
        ok &= file.setExecutable((mode & 0001) != 0, false);
        ok &= file.setReadable((mode & 0400) != 0, true);
        ok &= file.setWritable((mode & 0200) != 0, true);
        ok &= file.setExecutable((mode & 0100) != 0, true);
        return ok;
    }
}
