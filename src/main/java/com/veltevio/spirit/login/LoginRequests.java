/*
 * Each public method builds one protobuf body, picks a request type and server path, and hands
 * them to one of two senders. sendLogin expects a LoginResponse and counts it as a success only
 * when the error code is 0 and the uin is positive. Only then does it save the session together
 * with the current script's app name. sendStatus expects a bare Response and checks only its error
 * code. Both turn failures into a Response through errorOf. The login methods wrap their
 * LoginCallback in an adapter that shows the server message and passes on only the code.
 */
package com.veltevio.spirit.login;

import android.text.TextUtils;

import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.network.RequestSender;
import com.veltevio.spirit.proto.PlatformTypes.RequestType;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.proto.ProtocolMessage;
import com.veltevio.spirit.protocol.BaseApi;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.user.model.UserSession;

/**
 * Account requests: login, register, SMS codes and passwords. A login or register that succeeds
 * stores the session (UserSession) before the callback is told. Errors are the server's
 * Protocol.Response (errorCode, errorMessage); when no answer came, errorCode is the NetResult
 * code (negative); a login error's message is shown as a toast. Each call returns false when the
 * request was not sent; no callback comes then.
 */
public class LoginRequests extends BaseApi {

    private static final String TAG = "LoginRequests";

    /**
     * Purpose values that sendSmsCode and verifySmsCode put into SmsCodeRequest.purpose.
     */
    public static final int SMS_FOR_REGISTER = 101;
    public static final int SMS_FOR_RESET_PASSWORD = 103;

    /**
     * Login-only callback. An error reaches it as a bare code, because asAccountCallback has
     * already shown any message as a toast.
     */
    public interface LoginCallback {
        void onLoginSuccess();

        void onLoginError(int errorCode);
    }

    /**
     * Callback for registration, SMS and password requests. Errors reach it as the full Response.
     */
    public interface AccountCallback {
        void onSuccess();

        void onError(Protocol.Response response);
    }

    /**
     * userNameOrPhone: the account name or its bound phone.
     */
    public static boolean loginWithPassword(String userNameOrPhone, String password, final LoginCallback callback) {
        // Nulls become empty strings because generated protobuf setters throw NullPointerException
        // on null. This login sends no token.
        Protocol.LoginRequest body = Protocol.LoginRequest.newBuilder()
                .setUserName(nonNull(userNameOrPhone)).setPassword(nonNull(password)).build();
        return sendLogin(RequestType.RT_LOGIN_PASSWORD_VALUE, ServerUrls.PATH_LOGIN, body.toByteArray(), asAccountCallback(callback));
    }

    public static boolean loginWithToken(String userName, String token, final LoginCallback callback) {
        // The same LoginRequest message as the password login, but with the token field set
        // instead of the password.
        Protocol.LoginRequest body = Protocol.LoginRequest.newBuilder()
                .setUserName(nonNull(userName)).setToken(nonNull(token)).build();
        return sendLogin(RequestType.RT_LOGIN_TOKEN_VALUE, ServerUrls.PATH_LOGIN, body.toByteArray(), asAccountCallback(callback));
    }

    /**
     * A new account by name; on success it is signed in.
     */
    public static boolean registerByName(String userName, String password, AccountCallback callback) {
        Protocol.RegisterRequest body = Protocol.RegisterRequest.newBuilder()
                .setUserName(nonNull(userName)).setPassword(nonNull(password)).build();
        // Goes through sendLogin, so the answer must be a LoginResponse and the new account is
        // stored in UserSession before onSuccess.
        return sendLogin(RequestType.RT_REGISTER_NAME_VALUE, ServerUrls.PATH_REGISTER, body.toByteArray(), callback);
    }

    /**
     * A new account for a phone, proven by the SMS code; on success it is signed in.
     */
    public static boolean registerByPhone(String phone, String smsCode, String password, AccountCallback callback) {
        Protocol.RegisterRequest body = Protocol.RegisterRequest.newBuilder()
                .setPhone(nonNull(phone)).setSmsCode(nonNull(smsCode)).setPassword(nonNull(password)).build();
        return sendLogin(RequestType.RT_REGISTER_PHONE_VALUE, ServerUrls.PATH_REGISTER, body.toByteArray(), callback);
    }

    /**
     * purpose: SMS_FOR_REGISTER or SMS_FOR_RESET_PASSWORD.
     */
    public static boolean sendSmsCode(String phone, int purpose, AccountCallback callback) {
        Protocol.SmsCodeRequest body = Protocol.SmsCodeRequest.newBuilder()
                .setPhone(nonNull(phone)).setPurpose(purpose).build();
        // Only the status is checked; no data from the answer reaches the callback.
        return sendStatus(RequestType.RT_SEND_SMS_CODE_VALUE, ServerUrls.PATH_SMS, body.toByteArray(), callback);
    }

    public static boolean verifySmsCode(String phone, String code, int purpose, AccountCallback callback) {
        Protocol.SmsCodeRequest body = Protocol.SmsCodeRequest.newBuilder()
                .setPhone(nonNull(phone)).setCode(nonNull(code)).setPurpose(purpose).build();
        // The same message as sendSmsCode with the code added, sent to the same path under a
        // different request type.
        return sendStatus(RequestType.RT_VERIFY_SMS_CODE_VALUE, ServerUrls.PATH_SMS, body.toByteArray(), callback);
    }

    /**
     * For the signed-in user.
     */
    public static boolean changePassword(String oldPassword, String newPassword, AccountCallback callback) {
        Protocol.PasswordRequest body = Protocol.PasswordRequest.newBuilder()
                .setOldPassword(nonNull(oldPassword)).setNewPassword(nonNull(newPassword)).build();
        return sendStatus(RequestType.RT_CHANGE_PASSWORD_VALUE, ServerUrls.PATH_PASSWORD, body.toByteArray(), callback);
    }

    /**
     * A forgotten password, proven by the SMS code sent to the account's phone.
     */
    public static boolean resetPassword(String phone, String smsCode, String newPassword, AccountCallback callback) {
        Protocol.PasswordRequest body = Protocol.PasswordRequest.newBuilder()
                .setPhone(nonNull(phone)).setSmsCode(nonNull(smsCode)).setNewPassword(nonNull(newPassword)).build();
        // Shares PasswordRequest and the path with changePassword. This one fills phone and SMS
        // code instead of the old password, and the request type differs.
        return sendStatus(RequestType.RT_RESET_PASSWORD_VALUE, ServerUrls.PATH_PASSWORD, body.toByteArray(), callback);
    }

    private static boolean sendLogin(int type, String path, byte[] payload, final AccountCallback callback) {
        return RequestSender.getInstance().send(ServerUrls.url(path), buildRequest(type, payload).toByteArray(), new FeedbackCallback() {
            @Override
            public void onSuccess(NetResult result) {
                // For the login and register paths, result.data is taken to be a LoginResponse.
                ProtocolMessage.LoginResponse answer = (ProtocolMessage.LoginResponse) result.data;
                // A zero error code alone is not enough; a uin of 0 or below is also a refusal.
                // For example, code 0 with uin 0 goes to onError carrying that Response, whose
                // code is 0.
                if (answer.getResponse().getErrorCode() != 0 || answer.getUin() <= 0) {
                    Logger.log(TAG, "login refused: " + answer.getResponse().getErrorCode());
                    callback.onError(answer.getResponse());
                    return;
                }
                // The current script's app name is stored with the session; with no script loaded,
                // an empty string is stored.
                ProductMessage.ScriptInfo script = ScriptInfoManager.getInstance().getScriptInfo();
                UserSession.saveLoginInfo(answer.getUin(), answer.getUserName(), answer.getPhone(),
                        answer.getToken(), answer.getHeadImgUrl(), script == null ? "" : script.getAppName());
                // The session is written before onSuccess, so the callback can already read the
                // new login.
                callback.onSuccess();
            }

            @Override
            public void onFailure(NetResult result) {
                // Failures go through errorOf, so the callback always receives a Response, even
                // when no server answer arrived.
                callback.onError(errorOf(result));
            }
        });
    }

    private static boolean sendStatus(int type, String path, byte[] payload, final AccountCallback callback) {
        return RequestSender.getInstance().send(ServerUrls.url(path), buildRequest(type, payload).toByteArray(), new FeedbackCallback() {
            @Override
            public void onSuccess(NetResult result) {
                // For the SMS and password paths, result.data is taken to be a plain Response.
                Protocol.Response answer = (Protocol.Response) result.data;
                if (answer.getErrorCode() != 0) {
                    callback.onError(answer);
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(NetResult result) {
                callback.onError(errorOf(result));
            }
        });
    }

    /**
     * Prefers a server answer carried in the failure: a Response is used as is, and a
     * LoginResponse yields its inner Response. Otherwise a Response is built from the NetResult;
     * for example, code -1 with a null message gives errorCode -1 and an empty message.
     */
    private static Protocol.Response errorOf(NetResult result) {
        if (result.data instanceof Protocol.Response) {
            return (Protocol.Response) result.data;
        }
        if (result.data instanceof ProtocolMessage.LoginResponse) {
            return ((ProtocolMessage.LoginResponse) result.data).getResponse();
        }
        return Protocol.Response.newBuilder().setErrorCode(result.code).setErrorMessage(nonNull(result.message)).build();
    }

    /**
     * Adapts a LoginCallback so the login methods can share sendLogin with registration.
     */
    private static AccountCallback asAccountCallback(final LoginCallback callback) {
        return new AccountCallback() {
            @Override
            public void onSuccess() {
                callback.onLoginSuccess();
            }

            @Override
            public void onError(Protocol.Response response) {
                // 服务器给了错误信息就提示出来
                if (!TextUtils.isEmpty(response.getErrorMessage())) {
                    ToastUtils.show(response.getErrorMessage());
                }
                // The code is forwarded whether or not a message was shown.
                callback.onLoginError(response.getErrorCode());
            }
        };
    }

    /**
     * Keeps protobuf setters from receiving null; errorOf also uses it for a missing NetResult
     * message.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
