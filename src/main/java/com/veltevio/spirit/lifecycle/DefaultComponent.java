/*
 * An ExtensionDelegate implementation that adds no members of its own.
 */
package com.veltevio.spirit.lifecycle;

import com.veltevio.spirit.delegate.ExtensionDelegate;

public class DefaultComponent implements ExtensionDelegate {
}
