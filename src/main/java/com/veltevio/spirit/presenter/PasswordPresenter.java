/*
 * Checks a password change or reset on the client and sends it through LoginRequests, then reports
 * the server's answer to the view. changePassword stops at the first failed check, in this order:
 * a request already under way, a missing old password (change only), the new-password rules in
 * checkNewPassword, and a new password equal to the old one. Each failed check shows its own
 * toast. The requesting flag is set only when LoginRequests reports the request as sent, and
 * either answer clears it. checkNewPassword is package-visible so RegisterPresenter applies the
 * same rules.
 */
package com.veltevio.spirit.presenter;

import android.text.TextUtils;

import com.veltevio.spirit.R;
import com.veltevio.spirit.contract.PasswordContract;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.login.LoginRequests;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.util.ToastUtils;

/**
 * Changes the password of the signed-in user (old password) or resets a forgotten one (phone and
 * SMS code). Bad input is told by a toast and sends nothing.
 */
public class PasswordPresenter {

    private static final String TAG = "PasswordPresenter";

    /**
     * Receives both outcomes: onPasswordChanged on success and onRequestError with the server's
     * response on failure.
     */
    private final PasswordContract.PasswordView view;
    // 请求未回来前不再发
    private boolean requesting;

    public PasswordPresenter(PasswordContract.PasswordView view) {
        this.view = view;
    }

    /**
     * bySms true: reset with phone + smsCode (oldPwd unused); false: change with oldPwd.
     */
    public void changePassword(boolean bySms, String newPwd, String newPwdAgain, String oldPwd, String phone, String smsCode) {
        if (requesting) {
            ToastUtils.show(R.string.account_request_pending);
            return;
        }
        if (!bySms && TextUtils.isEmpty(oldPwd)) {
            ToastUtils.show(R.string.account_error_old_password_empty);
            return;
        }
        if (!checkNewPassword(newPwd, newPwdAgain)) {
            return;
        }
        // This runs only after checkNewPassword has passed, so newPwd is known to be non-empty and
        // calling equals on it cannot fail on null.
        if (!bySms && newPwd.equals(oldPwd)) {
            ToastUtils.show(R.string.account_error_same_password);
            return;
        }
        LoginRequests.AccountCallback callback = new LoginRequests.AccountCallback() {
            @Override
            public void onSuccess() {
                // The flag is cleared before the view is told, so the view may send a new request
                // from inside its callback.
                requesting = false;
                Logger.log(TAG, "password changed");
                view.onPasswordChanged(true);
            }

            @Override
            public void onError(Protocol.Response response) {
                requesting = false;
                Logger.log(TAG, "password not changed: " + response.getErrorCode());
                view.onRequestError(response);
            }
        };
        boolean sent = bySms ? LoginRequests.resetPassword(phone, smsCode, newPwd, callback)
                : LoginRequests.changePassword(oldPwd, newPwd, callback);
        // A false return shows the no-network toast and leaves the flag clear, so the user can tap
        // again at once.
        if (sent) {
            requesting = true;
        } else {
            ToastUtils.show(R.string.common_no_net);
        }
    }

    /**
     * New password typed twice: not empty, 6-16 characters, both the same. Toasts what is wrong.
     */
    static boolean checkNewPassword(String pwd, String pwdAgain) {
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.show(R.string.login_error_for_password_empty);
            return false;
        }
        // The length counts Java chars: "12345" (5) fails, "123456" (6) and a 16-char password
        // pass, and 17 chars fail.
        if (pwd.length() < 6 || pwd.length() > 16) {
            ToastUtils.show(R.string.login_error_for_password_error);
            return false;
        }
        // A null pwdAgain makes equals return false, so it gets the mismatch toast, not the empty
        // one.
        if (!pwd.equals(pwdAgain)) {
            ToastUtils.show(R.string.account_error_password_again);
            return false;
        }
        return true;
    }
}
