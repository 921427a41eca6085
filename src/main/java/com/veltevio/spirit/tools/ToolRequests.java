package com.veltevio.spirit.tools;

import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.network.RequestSender;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.proto.PlatformTypes.RequestType;
import com.veltevio.spirit.protocol.BaseApi;

/**
 * Tool list requests.
 */
public class ToolRequests extends BaseApi {

    public static final int PAGE_SIZE = 20;

    /**
     * One page of tools of a type (1 = root tools) from offset. Answer:
     * BannerProto.ToolListResponse, an empty list past the end. Returns false when not sent.
     */
    public static boolean requestTools(int type, int offset, FeedbackCallback callback) {
        BannerProto.ToolListRequest body = BannerProto.ToolListRequest.newBuilder()
                .setType(type).setOffset(offset).setCount(PAGE_SIZE).build();
        return RequestSender.getInstance().send(ServerUrls.url(ServerUrls.PATH_TOOLS),
                buildRequest(RequestType.RT_TOOL_LIST_VALUE, body.toByteArray()).toByteArray(), callback);
    }
}
