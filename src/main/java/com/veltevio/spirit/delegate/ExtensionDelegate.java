package com.veltevio.spirit.delegate;

/**
 * 运行时扩展的标记接口：实现它的类可作为扩展组件交给运行时，本身不要求任何方法。
 */
public interface ExtensionDelegate {
}
