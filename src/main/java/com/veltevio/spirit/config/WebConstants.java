/*
 * Holds one path constant that page URLs are checked against.
 */
package com.veltevio.spirit.config;

public class WebConstants {

    // 原力页面的路径，url 含有它时标题栏换成"原力记录"和刷新
    public static final String FORCE_PAGE_URL = "/web/force.html";
}
