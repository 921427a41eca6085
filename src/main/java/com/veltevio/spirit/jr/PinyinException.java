/*
 * Checked exception for a failed pinyin conversion that keeps the library's cause.
 */
package com.veltevio.spirit.jr;

public class PinyinException extends Exception {

    public PinyinException(String message, Throwable cause) {
        super(message, cause);
    }
}
