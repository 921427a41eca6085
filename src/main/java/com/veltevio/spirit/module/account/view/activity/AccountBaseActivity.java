/*
 * Maps a failed account response to feedback for every account screen that extends this class.
 * showRequestError switches on the response's error code. Several codes show a fixed toast, two
 * show a one-button tips dialog, and two open the shared error dialog from DialogHelper. Any other
 * code falls back to the server's message, or to a generic text that carries the code. Subclasses
 * call it from their presenter error callbacks, so each screen shows the same feedback for the
 * same code.
 */
package com.veltevio.spirit.module.account.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.veltevio.spirit.R;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.dialog.DialogConfig;
import com.veltevio.spirit.dialog.DialogHelper;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.util.StringUtils;
import com.veltevio.spirit.util.ToastUtils;

public abstract class AccountBaseActivity extends LoadingActivity {

    // Shows a message or dialog for the result code of a failed account request.
    protected void showRequestError(Protocol.Response response) {
        // A null response shows nothing at all, so callers can delegate without checking first.
        if (response == null) {
            return;
        }
        switch (response.getErrorCode()) {
            case 1001: {
                ToastUtils.show("云朵号已存在");
                break;
            }
            case 1002: {
                ToastUtils.show("验证码错误");
                break;
            }
            case 1003: {
                // A new dialog is built for each error. It is cancelable and titled, and only the
                // OK button is visible. Both button callbacks just dismiss it, so the dialog has
                // no follow-up action.
                DialogConfig confirmDialog = new DialogConfig();
                confirmDialog.cancelable = true;
                confirmDialog.title = getString(R.string.common_tips);
                confirmDialog.titleVisible = true;
                confirmDialog.content = "该手机号已被绑定";
                confirmDialog.positiveText = getString(R.string.common_ok);
                confirmDialog.negativeVisible = false;
                confirmDialog.listener = new DialogConfig.ButtonListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog, Context context) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(Dialog dialog, Context context) {
                        dialog.dismiss();
                    }
                };
                DialogHelper.show(this, confirmDialog);
                break;
            }
            case 1004: {
                DialogHelper.showErrorDialog(this);
                break;
            }
            case 1028: {
                // Same single-button dialog as the 1003 case; only the content text differs.
                DialogConfig confirmDialog = new DialogConfig();
                confirmDialog.cancelable = true;
                confirmDialog.title = getString(R.string.common_tips);
                confirmDialog.titleVisible = true;
                confirmDialog.content = "该手机号码尚未注册";
                confirmDialog.positiveText = getString(R.string.common_ok);
                confirmDialog.negativeVisible = false;
                confirmDialog.listener = new DialogConfig.ButtonListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog, Context context) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(Dialog dialog, Context context) {
                        dialog.dismiss();
                    }
                };
                DialogHelper.show(this, confirmDialog);
                break;
            }
            case 1029: {
                ToastUtils.show("注册失败，账号被冻结");
                break;
            }
            case 1030: {
                ToastUtils.show("注册失败，IP被限制");
                break;
            }
            case 1031: {
                ToastUtils.show("注册失败，此号已被封");
                break;
            }
            case 1033: {
                ToastUtils.show("注册失败，设备被限制");
                break;
            }
            // Case order in a switch has no effect, so 1032, listed after 1033, still opens the
            // shared error dialog just like 1004.
            case 1032: {
                DialogHelper.showErrorDialog(this);
                break;
            }
            default: {
                // The server's own message is preferred. Only when it is null or empty does the
                // toast use the generic text; for example, code 1050 with no message gives a toast
                // ending in "(1050)".
                if (!TextUtils.isEmpty(response.getErrorMessage())) {
                    ToastUtils.show(response.getErrorMessage());
                } else {
                    ToastUtils.show(StringUtils.format("请求失败，请联系客服(%d)", response.getErrorCode()));
                }
            }
        }
    }
}
