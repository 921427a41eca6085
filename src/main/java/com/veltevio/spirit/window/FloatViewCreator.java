package com.veltevio.spirit.window;

/**
 * 按 tag 创建浮窗，不认识的 tag 返回 null。
 */
public interface FloatViewCreator {
    BaseFloatView create(int tag, Dialogs.Builder builder);
}
