/*
 * Central table from request-type number to a parser for that type's answer payload. The
 * constructor fills it for the known types, and the sender calls handle on each answer that
 * matches its request. handle throws instead of returning null, so a successful result always
 * carries a message. register can be called at any time to replace the parser for a type.
 */
package com.veltevio.spirit.net;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.veltevio.spirit.exception.ProtoException;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.proto.PlatformTypes;
import com.veltevio.spirit.proto.PlatformTypes.RequestType;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.proto.ProtocolMessage;
import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.proto.ResponseMessages;
import com.veltevio.spirit.proto.UpdateProto;
import com.veltevio.spirit.taskutil.ExtraDataProvider;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns an answer envelope into the message its request type calls for (NetResult.data). Each
 * request type has one ResultCallback; register replaces the one a type had.
 */
public class RequestHandler {

    /**
     * Parses the payload of an answer of the given request type.
     */
    public interface ResultCallback {
        /**
         * Receives the whole answer envelope. Implementations normally read its payload; returning
         * null makes handle throw.
         */
        Object onResult(int requestType, PlatformTypes.ProtoRequest response) throws ProtoException;
    }

    private static volatile RequestHandler instance;

    /**
     * Concurrent map, so register may run on one thread while worker threads call handle.
     */
    private final ConcurrentHashMap<Integer, ResultCallback> callbacks = new ConcurrentHashMap<>();

    private RequestHandler() {
        // Script info and front page answers both parse as ScriptInfoResponse.
        register(RequestType.RT_SCRIPT_INFO_VALUE, parserOf(ResponseMessages.ScriptInfoResponse.parser()));
        register(RequestType.RT_FONT_PAGE_VALUE, parserOf(ResponseMessages.ScriptInfoResponse.parser()));
        register(RequestType.RT_SCRIPT_CONFIG_VALUE, parserOf(Protocol.ConfigResponse.parser()));
        // Feedback answers use the same ConfigResponse message as script config.
        register(RequestType.RT_FEEDBACK_VALUE, parserOf(Protocol.ConfigResponse.parser()));
        register(RequestType.RT_UPDATE_CHECK_VALUE, parserOf(UpdateProto.UpdateInfo.parser()));
        register(RequestType.RT_BANNER_VALUE, parserOf(BannerProto.BannerResponse.parser()));
        register(RequestType.RT_CLICK_CHECK_VALUE, parserOf(BannerProto.ClickCheckResponse.parser()));
        register(RequestType.RT_TOOL_LIST_VALUE, parserOf(BannerProto.ToolListResponse.parser()));
        register(RequestType.RT_HONEY_TASK_VALUE, parserOf(ResponseMessage.Response.parser()));
        // One parser instance is shared by all four login and register types, because they all
        // answer with a LoginResponse.
        ResultCallback login = parserOf(ProtocolMessage.LoginResponse.parser());
        register(RequestType.RT_LOGIN_PASSWORD_VALUE, login);
        register(RequestType.RT_LOGIN_TOKEN_VALUE, login);
        register(RequestType.RT_REGISTER_NAME_VALUE, login);
        register(RequestType.RT_REGISTER_PHONE_VALUE, login);
        // The SMS and password requests answer only with a status Response.
        ResultCallback status = parserOf(Protocol.Response.parser());
        register(RequestType.RT_SEND_SMS_CODE_VALUE, status);
        register(RequestType.RT_VERIFY_SMS_CODE_VALUE, status);
        register(RequestType.RT_CHANGE_PASSWORD_VALUE, status);
        register(RequestType.RT_RESET_PASSWORD_VALUE, status);
        // Splash-screen answers go to ExtraDataProvider rather than to a generated protobuf
        // parser.
        register(RequestType.RT_SPLASH_SCREEN_VALUE, new ExtraDataProvider());
    }

    /**
     * Double-checked locking on a volatile field, so the table is built only once even when
     * several threads call this first.
     */
    public static RequestHandler getInstance() {
        if (instance == null) {
            synchronized (RequestHandler.class) {
                if (instance == null) {
                    instance = new RequestHandler();
                }
            }
        }
        return instance;
    }

    public void register(int requestType, ResultCallback callback) {
        // Using put means a second registration for the same type overwrites the first.
        callbacks.put(requestType, callback);
    }

    /**
     * The answer of a request type as its message; ProtoException when the type has no parser or
     * the payload does not parse.
     */
    public Object handle(int requestType, PlatformTypes.ProtoRequest response) throws ProtoException {
        ResultCallback callback = callbacks.get(requestType);
        if (callback == null) {
            throw new ProtoException("no parser for request type " + requestType);
        }
        Object data = callback.onResult(requestType, response);
        // A null result is turned into an error, so a successful exchange never delivers null
        // data.
        if (data == null) {
            throw new ProtoException("request type " + requestType + " gave no answer");
        }
        return data;
    }

    /**
     * The payload of an answer read by a protobuf parser.
     */
    public static <T> T parse(Parser<T> parser, PlatformTypes.ProtoRequest response) throws ProtoException {
        try {
            // Reads only the payload bytes; the envelope has already been parsed by the caller.
            return parser.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException e) {
            // The protobuf error is kept as the cause, and the message names the type taken from
            // the envelope.
            throw new ProtoException("bad payload for request type " + response.getType(), e);
        }
    }

    /**
     * Wraps a generated protobuf parser as a ResultCallback that ignores the requestType argument.
     */
    private static <T> ResultCallback parserOf(final Parser<T> parser) {
        return new ResultCallback() {
            @Override
            public Object onResult(int requestType, PlatformTypes.ProtoRequest response) throws ProtoException {
                return parse(parser, response);
            }
        };
    }
}
