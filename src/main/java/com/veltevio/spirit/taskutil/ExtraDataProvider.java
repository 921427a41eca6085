/*
 * Turns the raw reply to a splash-screen request into the parsed splash message. Any other request
 * type gives null.
 */
package com.veltevio.spirit.taskutil;

import com.veltevio.spirit.net.RequestHandler;
import com.veltevio.spirit.proto.PlatformTypes;
import com.veltevio.spirit.proto.SplashProtos;
import com.veltevio.spirit.exception.ProtoException;

public class ExtraDataProvider implements RequestHandler.ResultCallback {

    @Override
    public Object onResult(int requestType, PlatformTypes.ProtoRequest request) throws ProtoException {
        // Only the splash-screen request type is parsed; a ProtoException from parsing is passed
        // on to the caller.
        switch (requestType) {
            case PlatformTypes.RequestType.RT_SPLASH_SCREEN_VALUE:
                return RequestHandler.parse(SplashProtos.ProtoParser.parser(), request);
        }
        return null;
    }
}
