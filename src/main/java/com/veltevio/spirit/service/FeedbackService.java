/*
 * Builds a feedback protobuf from the caller's fields and wraps it as a feedback-type request with
 * buildRequest. It then posts the serialized bytes to the feedback URL through the shared
 * RequestSender and returns that sender's boolean as is.
 */
package com.veltevio.spirit.service;

import com.google.protobuf.ByteString;
import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.network.RequestSender;
import com.veltevio.spirit.proto.PlatformTypes.RequestType;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.protocol.BaseApi;

/**
 * Sends user feedback to the server.
 */
public class FeedbackService extends BaseApi {

    /**
     * contactType: 0 unknown, 1 QQ, 2 phone, 3 email. attachment may be null. Answer:
     * Protocol.ConfigResponse, result 0 = received. Returns false when not sent.
     */
    public static boolean submit(Protocol.XXFeedBackType type, String content, String contact, int contactType,
                                 String packageName, byte[] attachment, FeedbackCallback callback) {
        // A null type becomes XXFeedBackTypeNone and null strings become empty, since protobuf
        // builder setters throw on null; contactType is passed on unchecked.
        Protocol.FeedbackRequest.Builder body = Protocol.FeedbackRequest.newBuilder()
                .setFeedbackType(type == null ? Protocol.XXFeedBackType.XXFeedBackTypeNone : type)
                .setContent(content == null ? "" : content)
                .setContact(contact == null ? "" : contact)
                .setContactType(contactType)
                .setPackageName(packageName == null ? "" : packageName);
        // ByteString.copyFrom copies the array, so later changes to attachment do not reach the
        // request; with no attachment the field stays unset.
        if (attachment != null) {
            body.setAttachment(ByteString.copyFrom(attachment));
        }
        return RequestSender.getInstance().send(ServerUrls.url(ServerUrls.PATH_FEEDBACK),
                buildRequest(RequestType.RT_FEEDBACK_VALUE, body.build().toByteArray()).toByteArray(), callback);
    }
}
