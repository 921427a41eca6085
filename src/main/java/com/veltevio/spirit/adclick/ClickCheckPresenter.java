/*
 * Wraps a ClickCheckRequest in the common request envelope, sends it to the click-check path of
 * the current server and turns every outcome into one ClickCheckResult for the caller.
 */
package com.veltevio.spirit.adclick;

import android.os.Handler;
import android.os.Looper;

import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.network.RequestSender;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.proto.PlatformTypes.RequestType;
import com.veltevio.spirit.protocol.BaseApi;

/**
 * Asks the server whether an ad click may open its target. The callback always gets one
 * result: the server's code, or the error code when the check failed or could not be sent.
 */
public class ClickCheckPresenter {

    private static final String TAG = "ClickCheckPresenter";

    public void send(ClickCheckRequest request, final ClickCheckCallback callback) {
        // The request message is nested inside BaseApi's envelope tagged RT_CLICK_CHECK_VALUE, and
        // the whole envelope is the body.
        byte[] body = BaseApi.buildRequest(RequestType.RT_CLICK_CHECK_VALUE, request.toMessage().toByteArray()).toByteArray();
        boolean sent = RequestSender.getInstance().send(ServerUrls.url(ServerUrls.PATH_CLICK_CHECK), body, new FeedbackCallback() {
            @Override
            public void onSuccess(NetResult result) {
                // result.data is cast to ClickCheckResponse and its code is passed on unchanged.
                int code = ((BannerProto.ClickCheckResponse) result.data).getCode();
                Logger.log(TAG, "click check code " + code);
                callback.onResult(new ClickCheckResult(code));
            }

            @Override
            public void onFailure(NetResult result) {
                Logger.log(TAG, "click check failed " + result);
                callback.onResult(new ClickCheckResult(result.code));
            }
        });
        // When send refuses the request, NetResult.CODE_NETWORK is posted to the main looper, so
        // the caller still gets its one result, on the main thread and after send returns.
        if (!sent) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(new ClickCheckResult(NetResult.CODE_NETWORK));
                }
            });
        }
    }
}
