package com.veltevio.spirit.net;

/**
 * What a request ended with. On success code is 0 and data holds the answer message parsed by
 * its request type. On failure code is the server's result, or CODE_NETWORK / CODE_BAD_ANSWER;
 * data then holds the parsed answer payload when the server sent one, else null.
 */
public class NetResult {

    /** No answer: no connection, a timeout, or an HTTP status other than 200. */
    public static final int CODE_NETWORK = -1;
    /** An answer that could not be read as the request's answer. */
    public static final int CODE_BAD_ANSWER = -2;

    /** Request type (PlatformTypes.RequestType number). */
    public int type;
    public int code;
    /** HTTP status, 0 when no answer came. */
    public int httpStatus;
    public String message = "";
    public Object data;

    public NetResult(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message == null ? "" : message;
    }

    @Override
    public String toString() {
        return "NetResult{type=" + type + ", code=" + code + ", httpStatus=" + httpStatus
                + ", message='" + message + "', data=" + (data == null ? "null" : data.getClass().getSimpleName()) + "}";
    }
}
