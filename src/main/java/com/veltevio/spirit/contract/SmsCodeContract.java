package com.veltevio.spirit.contract;

import com.veltevio.spirit.proto.Protocol;

/**
 * Phone screen (register or forgotten password) and SmsCodePresenter: send the code, count down
 * until it may be sent again, verify it.
 */
public interface SmsCodeContract {

    interface SmsCodeView {
        // 从短信里读到的验证码
        void setVerifiedCode(String code);

        // 还要等几秒才能重发
        void onCountdownTick(int seconds);

        // 可以重发了
        void onCountdownFinished();

        // 验证码正确，requestCode 是 101 注册 / 103 找回密码
        void onCodeVerified(String phone, String code, int requestCode);

        // 请求失败
        void onRequestError(Protocol.Response response);
    }
}
