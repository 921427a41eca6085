/*
 * Builds a splash-screen request that carries the display size, wraps it in the common request
 * envelope from BaseApi, and hands the bytes to the shared RequestSender. The reply reaches the
 * caller's FeedbackCallback.
 */
package com.veltevio.spirit.jj;

import android.util.DisplayMetrics;

import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.network.RequestSender;
import com.veltevio.spirit.proto.PlatformTypes.RequestType;
import com.veltevio.spirit.proto.SplashProtos;
import com.veltevio.spirit.protocol.BaseApi;
import com.veltevio.spirit.util.AppContext;

/**
 * Splash ad requests.
 */
public class RequestManager extends BaseApi {

    /**
     * The splash ads for this screen size. Answer: SplashProtos.ProtoParser. Returns false when
     * not sent.
     */
    public static boolean requestSplashScreen(FeedbackCallback callback) {
        SplashProtos.SplashScreenRequest.Builder body = SplashProtos.SplashScreenRequest.newBuilder();
        // Without an app context the width and height stay unset, so the request still goes out,
        // only without a screen size.
        if (AppContext.getContext() != null) {
            DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
            body.setScreenWidth(dm.widthPixels).setScreenHeight(dm.heightPixels);
        }
        // The body is serialized first, then wrapped by buildRequest with the splash request type,
        // and the wrapper is serialized again. send's boolean is returned unchanged.
        return RequestSender.getInstance().send(ServerUrls.url(ServerUrls.PATH_SPLASH),
                buildRequest(RequestType.RT_SPLASH_SCREEN_VALUE, body.build().toByteArray()).toByteArray(), callback);
    }
}
