package com.veltevio.spirit.contract;

import com.veltevio.spirit.proto.Protocol;

/**
 * Password screens (change with the old password, reset with an SMS code) and PasswordPresenter.
 */
public interface PasswordContract {

    interface PasswordView {
        // 密码已改
        void onPasswordChanged(boolean success);

        // 请求失败
        void onRequestError(Protocol.Response response);
    }
}
