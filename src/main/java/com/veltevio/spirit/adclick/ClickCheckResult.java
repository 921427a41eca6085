package com.veltevio.spirit.adclick;

/**
 * The server's verdict on a click: CODE_OK, CODE_BLOCKED, or a NetResult error code when no
 * verdict came.
 */
public class ClickCheckResult {

    public static final int CODE_OK = 0;
    public static final int CODE_BLOCKED = 1;

    private final int code;
    private final String message;

    public ClickCheckResult(int code, String message) {
        this.code = code;
        this.message = message == null ? "" : message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
