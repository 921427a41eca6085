package com.veltevio.spirit.config;

import com.veltevio.spirit.agreement.SpiritStorageConfig;

/**
 * 日志文件路径格式
 */
public class LogFormats {

    // 脚本日志，参数为脚本 id，引擎写入
    public static final String scriptLogFormat = SpiritStorageConfig.logDir + "script_%d.log";
}
