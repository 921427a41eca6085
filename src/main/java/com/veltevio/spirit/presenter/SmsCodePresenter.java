/*
 * Drives the SMS step of a phone screen between start and stop. start marks the presenter live
 * and, when READ_SMS is granted, watches SMS content for changes. stop undoes all of this.
 * requestSmsCode and verifySmsCode share the requesting flag and requestSerial. Each request
 * remembers the serial it was given, and an answer whose serial no longer matches (after stop or
 * handleBack raised it) is dropped. A confirmed send records sentTime and starts the once-a-second
 * countdown on the main-looper handler. Each SMS change runs readSmsCode, which takes the code
 * from the newest message received since the send and gives it to the view.
 */
package com.veltevio.spirit.presenter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.text.TextUtils;

import com.veltevio.spirit.R;
import com.veltevio.spirit.contract.SmsCodeContract;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.login.LoginRequests;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.util.AccountValidator;
import com.veltevio.spirit.util.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SMS code of the phone screen: sends it, counts down until it may be sent again, verifies it.
 * When the app may read SMS, the code of a message arriving after the send is filled in.
 * Lives from start() to stop().
 */
public class SmsCodePresenter {

    private static final String TAG = "SmsCodePresenter";
    // 重发前要等的秒数
    static final int COUNTDOWN_SECONDS = 60;
    /**
     * The lookarounds reject digits on either side, so only a standalone run of 4 to 6 digits
     * matches. "code 482913, 5 min" yields 482913, while "1234567" and "12" yield nothing.
     */
    private static final Pattern SMS_CODE = Pattern.compile("(?<!\\d)(\\d{4,6})(?!\\d)");

    private final Context context;
    private final SmsCodeContract.SmsCodeView view;
    /**
     * Bound to the main looper, so countdown ticks and observer callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Gates both requests and SMS reading; while it is false, requestSmsCode and verifySmsCode
     * return without a toast.
     */
    private boolean started;
    private boolean requesting;
    // 每个请求一个编号；返回时编号不同（已取消或已停止）就不理
    private int requestSerial;
    /**
     * A value above zero means the countdown is running and a new send is refused.
     */
    private int secondsLeft;
    // 发送验证码的时间，只读此后的短信
    private long sentTime;
    private ContentObserver smsObserver;

    /**
     * Each run shows the current value, decrements it and reposts itself one second later. From
     * 60, the view sees 60, 59, … 1, and then onCountdownFinished on the run that finds 0.
     */
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft > 0) {
                view.onCountdownTick(secondsLeft);
                secondsLeft--;
                handler.postDelayed(this, 1000L);
            } else {
                view.onCountdownFinished();
            }
        }
    };

    public SmsCodePresenter(Context context, SmsCodeContract.SmsCodeView view) {
        this.context = context;
        this.view = view;
    }

    public void start() {
        started = true;
        // Without the permission no observer is registered, and the code must be typed by hand.
        if (context.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            smsObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    readSmsCode();
                }
            };
            // notifyForDescendants is true, so a change under any child URI of the SMS provider
            // also fires onChange.
            context.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsObserver);
        }
    }

    public void stop() {
        started = false;
        requesting = false;
        // Raising the serial makes answers to requests sent before stop fail their serial check
        // and be ignored.
        requestSerial++;
        handler.removeCallbacks(countdown);
        if (smsObserver != null) {
            context.getContentResolver().unregisterContentObserver(smsObserver);
            smsObserver = null;
        }
    }

    /**
     * forRegister: code for a new account (101), else for a forgotten password (103); the server
     * checks the phone against it. requestCode is the caller's 101/103, for the log.
     */
    public void requestSmsCode(boolean forRegister, final String phone, final int requestCode) {
        // During the countdown this returns silently; checkPhone runs last, so its toasts appear
        // only when sending is otherwise allowed.
        if (!started || secondsLeft > 0 || !checkPhone(phone)) {
            return;
        }
        if (requesting) {
            ToastUtils.show(R.string.account_request_pending);
            return;
        }
        final int purpose = forRegister ? LoginRequests.SMS_FOR_REGISTER : LoginRequests.SMS_FOR_RESET_PASSWORD;
        // Pre-increment gives this request the new serial; any later stop, cancel or request
        // changes it again.
        final int serial = ++requestSerial;
        boolean sent = LoginRequests.sendSmsCode(phone, purpose, new LoginRequests.AccountCallback() {
            @Override
            public void onSuccess() {
                if (serial != requestSerial) {
                    return;
                }
                requesting = false;
                Logger.log(TAG, "sms code sent, purpose " + purpose + ", request " + requestCode);
                ToastUtils.show(R.string.account_sms_code_sent);
                // Messages dated before this moment (milliseconds) are never read, so an older
                // code still in the inbox is not picked up.
                sentTime = System.currentTimeMillis();
                secondsLeft = COUNTDOWN_SECONDS;
                // Removing any pending tick first keeps a second chain of ticks from running
                // alongside the new one.
                handler.removeCallbacks(countdown);
                countdown.run();
            }

            @Override
            public void onError(Protocol.Response response) {
                if (serial != requestSerial) {
                    return;
                }
                requesting = false;
                Logger.log(TAG, "sms code not sent: " + response.getErrorCode());
                view.onRequestError(response);
            }
        });
        onSent(sent);
    }

    public void verifySmsCode(final String phone, final String code, final int requestCode) {
        if (!started || !checkPhone(phone)) {
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtils.show(R.string.account_error_sms_code_empty);
            return;
        }
        if (requesting) {
            ToastUtils.show(R.string.account_request_pending);
            return;
        }
        final int serial = ++requestSerial;
        boolean sent = LoginRequests.verifySmsCode(phone, code, requestCode, new LoginRequests.AccountCallback() {
            @Override
            public void onSuccess() {
                if (serial != requestSerial) {
                    return;
                }
                requesting = false;
                // phone and code are handed back to the view so the next step can send them along
                // with the new password.
                view.onCodeVerified(phone, code, requestCode);
            }

            @Override
            public void onError(Protocol.Response response) {
                if (serial != requestSerial) {
                    return;
                }
                requesting = false;
                Logger.log(TAG, "sms code not verified: " + response.getErrorCode());
                view.onRequestError(response);
            }
        });
        onSent(sent);
    }

    /**
     * Back while a request is under way cancels the request instead of leaving the screen.
     */
    public boolean shouldHandleBack() {
        return requesting;
    }

    public void handleBack() {
        requesting = false;
        // The raised serial makes the pending request's answer be ignored, so the screen stays
        // usable right away.
        requestSerial++;
        ToastUtils.show(R.string.account_request_cancelled);
    }

    /**
     * Shared by both requests: the flag is set only when LoginRequests reports a send, and a false
     * return only shows the no-network toast.
     */
    private void onSent(boolean sent) {
        if (sent) {
            requesting = true;
        } else {
            ToastUtils.show(R.string.common_no_net);
        }
    }

    private boolean checkPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show(R.string.account_error_phone_empty);
            return false;
        }
        if (!AccountValidator.isPhoneNumber(phone)) {
            ToastUtils.show(R.string.account_error_phone_error);
            return false;
        }
        return true;
    }

    // 取发送之后收到的最新一条短信里的 4-6 位数字
    private void readSmsCode() {
        // sentTime stays 0 until a send is confirmed, so SMS changes before that read nothing.
        if (!started || sentTime <= 0) {
            return;
        }
        Uri inbox = Telephony.Sms.Inbox.CONTENT_URI;
        Cursor cursor = null;
        try {
            // Only messages dated at or after sentTime are selected, newest first, so moveToFirst
            // lands on the latest one.
            cursor = context.getContentResolver().query(inbox, new String[]{Telephony.Sms.BODY},
                    Telephony.Sms.DATE + " >= ?", new String[]{String.valueOf(sentTime)},
                    Telephony.Sms.DATE + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                // Only the newest message is checked; if it holds no 4 to 6 digit run, nothing is
                // filled in, even when an older matching message exists.
                Matcher matcher = SMS_CODE.matcher(cursor.getString(0));
                if (matcher.find()) {
                    view.setVerifiedCode(matcher.group(1));
                }
            }
        } catch (RuntimeException e) {
            // Read failures, such as a SecurityException when the permission is revoked, are only
            // logged and do not reach the user.
            Logger.log(TAG, "sms not readable: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
