package com.veltevio.spirit.script;

import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.network.RequestSender;
import com.veltevio.spirit.proto.PlatformTypes.RequestType;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.proto.ResponseMessages;
import com.veltevio.spirit.protocol.BaseApi;

/**
 * Requests about the script: its config, its product info and the pages of OCR fonts. Each
 * returns false when the request was not sent.
 */
public class ScriptRequests extends BaseApi {

    /**
     * Answer: Protocol.ConfigResponse (type 18).
     */
    public static boolean requestScriptConfig(int scriptId, FeedbackCallback callback) {
        Protocol.ScriptConfigRequest body = Protocol.ScriptConfigRequest.newBuilder().setScriptId(scriptId).build();
        return RequestSender.getInstance().send(ServerUrls.url(ServerUrls.PATH_SCRIPT_CONFIG),
                buildRequest(RequestType.RT_SCRIPT_CONFIG_VALUE, body.toByteArray()).toByteArray(), callback);
    }

    /**
     * Answer: ResponseMessages.ScriptInfoResponse (type 2) with the script's info.
     */
    public static boolean requestScriptInfo(int scriptId, FeedbackCallback callback) {
        ResponseMessages.ScriptInfoRequest body = ResponseMessages.ScriptInfoRequest.newBuilder().setScriptId(scriptId).build();
        return RequestSender.getInstance().send(ServerUrls.url(ServerUrls.PATH_SCRIPT_INFO),
                buildRequest(RequestType.RT_SCRIPT_INFO_VALUE, body.toByteArray()).toByteArray(), callback);
    }

    /**
     * One page of OCR fonts from offset. Answer: ResponseMessages.ScriptInfoResponse (type 3)
     * with its product page.
     */
    public static boolean requestFonts(int offset, int count, FeedbackCallback callback) {
        ResponseMessages.ProductPageRequest body = ResponseMessages.ProductPageRequest.newBuilder()
                .setOffset(offset).setCount(count).build();
        return RequestSender.getInstance().send(ServerUrls.url(ServerUrls.PATH_FONTS),
                buildRequest(RequestType.RT_FONT_PAGE_VALUE, body.toByteArray()).toByteArray(), callback);
    }
}
