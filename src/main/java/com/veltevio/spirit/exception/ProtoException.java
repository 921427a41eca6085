package com.veltevio.spirit.exception;

/**
 * A server answer that cannot be read: a payload that does not parse as the message its request
 * type calls for, or a request type with no parser.
 */
public class ProtoException extends Exception {

    public ProtoException(String message) {
        super(message);
    }

    public ProtoException(String message, Throwable cause) {
        super(message, cause);
    }
}
