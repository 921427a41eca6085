package com.veltevio.spirit.net;

/**
 * A FeedbackCallback that is also told the raw codes of the answer before onSuccess/onFailure.
 */
public abstract class NetCallbackAdapter extends FeedbackCallback {

    /**
     * httpStatus is 0 when no answer came; resultCode is the server's result (0 = ok) or a
     * NetResult.CODE_* value.
     */
    public void onResultCode(int httpStatus, int resultCode) {
    }
}
