/*
 * A concrete AbstractFloatView that adds nothing to the base float view.
 */
package com.veltevio.spirit.floatview;

import com.veltevio.spirit.floatbase.AbstractFloatView;

public class DefaultFloatView extends AbstractFloatView {
}
