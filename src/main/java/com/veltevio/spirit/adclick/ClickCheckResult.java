package com.veltevio.spirit.adclick;

/**
 * The server's verdict on a click: CODE_BLOCKED, another server code, or a NetResult error code
 * when no verdict came.
 */
public class ClickCheckResult {

    public static final int CODE_BLOCKED = 1;

    private final int code;

    public ClickCheckResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
