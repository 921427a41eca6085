/*
 * decode returns its argument unchanged, null included.
 */
package com.veltevio.spirit.text;

/**
 * 代码里藏起来的字符串的解码入口。这里不解码：原样交回。
 */
public class StringCodec {

    public static String decode(String encoded) {
        return encoded;
    }
}
