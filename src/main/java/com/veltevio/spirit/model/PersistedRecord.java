/*
 * A plain serializable value object with four public fields, saved to and read back from a cache
 * file.
 */
package com.veltevio.spirit.model;

import java.io.Serializable;

/**
 * 写进本地缓存文件的一条记录（序列化保存）：计数、时间、一段文字和原始数据。
 * 闪屏广告缓存用它存 展示次数 / 过期时间 / 本地图片路径 / 广告协议数据。
 */
public class PersistedRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    public int count;

    public long timestamp;

    public String label = "";

    public byte[] payload;
}
