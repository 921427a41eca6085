/*
 * Runtime-retained annotation for classes that holds one int, which reflection can read from the
 * component class at run time.
 */
package com.veltevio.spirit.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 给按编号区分的组件类（如每个虚拟进程一个的 ScreenCaptureActivity 子类）标上编号，运行时按编号查找。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProviderKey {
    int value();
}
