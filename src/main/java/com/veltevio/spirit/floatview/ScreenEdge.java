package com.veltevio.spirit.floatview;

/**
 * 屏幕中的边缘枚举
 *
 */
public enum ScreenEdge {
	/**
	 * The constant none stands for no screen edge.
	 */
	left,
    top,
    right,
    bottom,
    none
}
