package com.veltevio.spirit.protocol;

import com.google.protobuf.ByteString;
import com.veltevio.spirit.net.PlatformManager;
import com.veltevio.spirit.proto.PlatformTypes;
import com.veltevio.user.model.UserInfo;
import com.veltevio.user.model.UserSession;

/**
 * Base of the request classes: wraps a request message in the envelope every request travels in.
 */
public abstract class BaseApi {

    /**
     * The envelope of a request: its type, the payload, who asks (platform, script) and the
     * signed-in user's uin and token (0 and "" when nobody is signed in).
     */
    public static PlatformTypes.ProtoRequest buildRequest(int requestType, byte[] payload) {
        PlatformTypes.ProtoRequest.Builder builder = PlatformTypes.ProtoRequest.newBuilder()
                .setType(requestType)
                .setPayload(payload == null ? ByteString.EMPTY : ByteString.copyFrom(payload))
                .setPlatform(PlatformManager.getInstance().getPlatformInfo())
                .setScriptId(PlatformManager.getInstance().getScriptId());
        UserInfo login = UserSession.getLoginInfo();
        if (login != null && login.uin > 0) {
            builder.setUin(login.uin).setToken(login.token == null ? "" : login.token);
        }
        return builder.build();
    }
}
