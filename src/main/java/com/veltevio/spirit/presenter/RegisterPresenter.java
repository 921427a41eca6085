/*
 * Checks registration input and sends either a register-by-name or a register-by-phone request
 * through LoginRequests. It reports the answer to whichever listener the constructor was given.
 * Each constructor sets only one of callback and view, so both answer methods null-check each
 * listener before calling it. Password rules come from PasswordPresenter.checkNewPassword. A
 * requesting flag, set only after a successful send and cleared by either answer, blocks a second
 * submit while one is under way.
 */
package com.veltevio.spirit.presenter;

import android.text.TextUtils;

import com.veltevio.spirit.R;
import com.veltevio.spirit.contract.RegisterContract;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.login.LoginRequests;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.proto.ProtocolMessage;
import com.veltevio.spirit.util.AccountValidator;
import com.veltevio.spirit.util.ToastUtils;

/**
 * Registers a new account by account name (GPRegisterActivity, RegisterCallback) or by phone
 * with its verified SMS code (SetPasswordActivity, RegisterView). A registered account is signed
 * in by LoginRequests before the screen is told.
 */
public class RegisterPresenter {

    private static final String TAG = "RegisterPresenter";

    /**
     * Set only by the first constructor; it stays null when the presenter is built with a
     * RegisterView.
     */
    private RegisterContract.RegisterCallback callback;
    /**
     * Set only by the second constructor; it stays null when the presenter is built with a
     * RegisterCallback.
     */
    private RegisterContract.RegisterView view;
    // 请求未回来前不再发
    private boolean requesting;

    public RegisterPresenter(RegisterContract.RegisterCallback callback) {
        this.callback = callback;
    }

    public RegisterPresenter(RegisterContract.RegisterView view) {
        this.view = view;
    }

    /**
     * byUserName true: userName + password; false: phone + smsCode + password.
     */
    public void register(boolean byUserName, String userName, String pwd, String pwdAgain, String phone, String smsCode) {
        if (requesting) {
            ToastUtils.show(R.string.account_request_pending);
            return;
        }
        // The empty check runs before the format check, so blank input gets its own message
        // instead of the generic bad-name toast.
        if (byUserName) {
            if (TextUtils.isEmpty(userName)) {
                ToastUtils.show(R.string.login_error_for_account_empty);
                return;
            }
            if (!AccountValidator.isUserName(userName)) {
                ToastUtils.show(R.string.account_error_user_name);
                return;
            }
        } else if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(smsCode)) {
            // 手机号和验证码来自上一步，缺了就是流程断了
            ToastUtils.show(R.string.account_error_sms_code_empty);
            return;
        }
        // Both branches share these rules: a password that is not empty, 6 to 16 chars long and
        // typed the same way twice.
        if (!PasswordPresenter.checkNewPassword(pwd, pwdAgain)) {
            return;
        }
        LoginRequests.AccountCallback answer = new LoginRequests.AccountCallback() {
            @Override
            public void onSuccess() {
                requesting = false;
                Logger.log(TAG, "registered");
                if (callback != null) {
                    callback.onRegisterSuccess();
                }
                if (view != null) {
                    view.onRegisterSuccess();
                }
            }

            @Override
            public void onError(Protocol.Response response) {
                requesting = false;
                Logger.log(TAG, "register failed: " + response.getErrorCode());
                if (callback != null) {
                    // onRegisterFailed takes a LoginResponse, so the bare Response is wrapped in a
                    // freshly built LoginResponse that carries only that response.
                    callback.onRegisterFailed(ProtocolMessage.LoginResponse.newBuilder().setResponse(response).build());
                }
                if (view != null) {
                    view.onSubmitError(response);
                }
            }
        };
        boolean sent = byUserName ? LoginRequests.registerByName(userName, pwd, answer)
                : LoginRequests.registerByPhone(phone, smsCode, pwd, answer);
        // The flag goes up only on a true return; on false the no-network toast shows and another
        // submit is allowed.
        if (sent) {
            requesting = true;
        } else {
            ToastUtils.show(R.string.common_no_net);
        }
    }
}
