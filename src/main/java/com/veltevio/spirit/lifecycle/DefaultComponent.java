package com.veltevio.spirit.lifecycle;

/**
 * Implements ExtensionDelegate without declaring any members of its own.
 */
public class DefaultComponent implements com.veltevio.spirit.delegate.ExtensionDelegate {
}
