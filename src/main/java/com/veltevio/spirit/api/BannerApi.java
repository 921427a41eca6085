package com.veltevio.spirit.api;

import android.os.Handler;
import android.os.Looper;

import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.net.NetCallbackAdapter;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.network.RequestSender;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.proto.PlatformTypes.RequestType;
import com.veltevio.spirit.protocol.BaseApi;

/**
 * Fetches one banner by id. Answer: BannerProto.BannerResponse.
 */
public class BannerApi extends BaseApi {

    /**
     * The callers wait on the answer (a loading dialog), so a request that cannot be sent is
     * answered too: onFailure with NetResult.CODE_NETWORK, on the main thread. Returns whether it
     * was sent.
     */
    public static boolean requestBanner(int bannerId, final NetCallbackAdapter callback) {
        BannerProto.BannerRequest body = BannerProto.BannerRequest.newBuilder().setBannerId(bannerId).build();
        boolean sent = RequestSender.getInstance().sendWithAdapter(ServerUrls.url(ServerUrls.PATH_BANNER),
                buildRequest(RequestType.RT_BANNER_VALUE, body.toByteArray()).toByteArray(), callback);
        if (!sent && callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    NetResult result = new NetResult(RequestType.RT_BANNER_VALUE, NetResult.CODE_NETWORK, "not sent");
                    callback.onResultCode(0, result.code);
                    callback.onFailure(result);
                }
            });
        }
        return sent;
    }
}
