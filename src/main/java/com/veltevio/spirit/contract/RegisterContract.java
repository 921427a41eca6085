package com.veltevio.spirit.contract;

import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.proto.ProtocolMessage;

/**
 * Register screens and RegisterPresenter. Registration by account name answers through
 * RegisterCallback, registration by phone (after the SMS code) through RegisterView.
 */
public interface RegisterContract {

    interface RegisterCallback {
        // 注册成功，新账号已登录
        void onRegisterSuccess();

        // 注册失败，错误在 loginResponse.getResponse() 里
        void onRegisterFailed(ProtocolMessage.LoginResponse loginResponse);
    }

    interface RegisterView {
        // 注册成功，新账号已登录
        void onRegisterSuccess();

        // 注册失败
        void onSubmitError(Protocol.Response response);
    }
}
