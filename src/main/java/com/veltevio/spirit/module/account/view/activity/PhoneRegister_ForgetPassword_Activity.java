/*
 * Runs the SMS verification step shared by phone registration and password reset. flowType, read
 * from the launching intent, picks the title, the tips text, the button label and the request code
 * passed to SmsCodePresenter. The user requests a code through the input's right-hand text, and
 * the presenter drives the countdown callbacks. Tapping next asks the presenter to verify; on
 * success, onCodeVerified opens the set-password screen with the phone number and code. Back
 * presses go to the presenter first, and the presenter is stopped when the activity is destroyed.
 */
package com.veltevio.spirit.module.account.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.contract.SmsCodeContract;
import com.veltevio.spirit.login.LoginRequests;
import com.veltevio.spirit.presenter.SmsCodePresenter;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.statistics.StatisticsManager;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.module.account.view.widget.GameInputView;
import com.veltevio.spirit.navigation.ViewJumpManager;

public class PhoneRegister_ForgetPassword_Activity extends AccountBaseActivity
        implements SmsCodeContract.SmsCodeView {

    @BindView(R.id.activity_phone_register_title_bar)
    TitleBar mTitleBar;

    @BindView(R.id.activity_phone_register_phone_num)
    GameInputView mPhoneNum;

    @BindView(R.id.activity_phone_register_verified_code)
    GameInputView mVerifiedCode;

    @BindView(R.id.activity_phone_register_btn_next)
    TextView mBtnNext;

    @BindView(R.id.activity_phone_register_tips)
    TextView mTips;

    @BindView(R.id.activity_use_gp_register)
    TextView mUseGPRegister;

    // 1: phone register, 2: forget password
    private int flowType = 1;

    /**
     * Created in onCreate and stopped in onDestroy; it calls back into this activity as its
     * SmsCodeView.
     */
    private SmsCodePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_register);
        ButterKnife.bind(this);
        // Must run before initViews, which reads flowType for the title, the tips and
        // the request code.
        readIntent();

        // The presenter is created before initViews, so the listeners wired there always find it
        // set.
        initPresenter();
        initViews();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra keeps flow 1. Any value other than 1 sends the reset request code,
            // but setupTipsForType sets no title or tips for values other than 1 and 2.
            flowType = intent.getIntExtra("PHONE_REGISTER_FORGET_PASSWORD_TYPE", 1);
        }
    }

    private void initPresenter() {
        presenter = new SmsCodePresenter(this, this);
        presenter.start();
    }

    private void initViews() {
        mTitleBar.setLeftImage(R.drawable.common_icon_title_bar_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs event 1700, then goes through this class's onBackPressed so the presenter
                // can still intercept the back press.
                StatisticsManager.getInstance().onEvent(1700);
                onBackPressed();
            }
        });

        mPhoneNum.setInputType(InputType.TYPE_CLASS_PHONE);
        // Phone keypad input, capped at 11 characters.
        mPhoneNum.setInputMaxLength(11);

        mVerifiedCode.setRightText(getString(R.string.account_phone_get_verification_code));
        mVerifiedCode.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 101: register request, 103: forget password request
                int requestCode = flowType == 1 ? LoginRequests.SMS_FOR_REGISTER : LoginRequests.SMS_FOR_RESET_PASSWORD;
                // The first argument is true only in the registration flow, and requestCode
                // carries the same choice to the presenter.
                presenter.requestSmsCode(flowType == 1, mPhoneNum.getText(), requestCode);
            }
        });

        setupTipsForType(flowType);
    }

    private void setupTipsForType(int type) {
        if (type == 1) {
            mTitleBar.setTitle(R.string.register_phone_register);
            String prefix = getString(R.string.register_agreement_prefix);
            String suffix = getString(R.string.register_agreement_suffix);
            // The tip is prefix plus suffix, and only the suffix is clickable. With a 5-character
            // prefix and a 4-character suffix, the span covers indices 5 to 9.
            SpannableString tips = new SpannableString(prefix + suffix);
            tips.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ViewJumpManager.openWebPage(PhoneRegister_ForgetPassword_Activity.this,
                            getString(R.string.register_agreement_title),
                            ServerUrls.agreementUrl);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(PhoneRegister_ForgetPassword_Activity.this, R.color.common_blue));
                    ds.setUnderlineText(false);
                }
            }, prefix.length(), (prefix + suffix).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan.
            mTips.setMovementMethod(LinkMovementMethod.getInstance());
            mTips.setText(tips);
            mBtnNext.setText(R.string.register_button_register);
            mUseGPRegister.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            mTitleBar.setTitle(R.string.forget_password_title);
            String qq = getString(R.string.common_customer_service_qq);
            // The span covers the last qq.length() characters, so the formatted tips must end with
            // the service number. For example, a 20-character tip with a 9-character number links
            // indices 11 to 20.
            String originTips = getString(R.string.forget_password_tips, qq);
            SpannableString tips = new SpannableString(originTips);
            tips.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ViewJumpManager.openQqChat(getString(R.string.common_customer_service_qq));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(PhoneRegister_ForgetPassword_Activity.this, R.color.common_blue));
                    ds.setUnderlineText(false);
                }
            }, tips.length() - qq.length(), tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTips.setMovementMethod(LinkMovementMethod.getInstance());
            mTips.setText(tips);
            mBtnNext.setText(R.string.common_next);
            // The alternate registration link is shown only in flow 1.
            mUseGPRegister.setVisibility(View.GONE);
        }
    }

    @Override
    public void setVerifiedCode(String code) {
        mVerifiedCode.setText(code);
    }

    /**
     * Each tick disables the right-hand text, so no new code can be requested until
     * onCountdownFinished enables it again.
     */
    @Override
    public void onCountdownTick(int seconds) {
        mVerifiedCode.setRightTextEnabled(false);
        mVerifiedCode.setRightText(getString(R.string.account_phone_verification_code_countdown, seconds));
    }

    @Override
    public void onCountdownFinished() {
        mVerifiedCode.setRightTextEnabled(true);
        mVerifiedCode.setRightText(getString(R.string.account_phone_get_verification_code_again));
    }

    /**
     * In the register flow this screen stays on the back stack under the set-password screen,
     * while the reset flow finishes it. A request code that matches neither constant only shows
     * the toast.
     */
    @Override
    public void onCodeVerified(String phoneNum, String verifiedCode, int requestCode) {
        ToastUtils.show(R.string.account_verify_sms_code_success);
        if (requestCode == LoginRequests.SMS_FOR_REGISTER) {
            ViewJumpManager.openSetPassword(this, phoneNum, verifiedCode, 1);
        } else if (requestCode == LoginRequests.SMS_FOR_RESET_PASSWORD) {
            ViewJumpManager.openSetPassword(this, phoneNum, verifiedCode, 2);
            finish();
        }
    }

    @Override
    public void onRequestError(Protocol.Response response) {
        showRequestError(response);
    }

    @OnClick(R.id.activity_phone_register_btn_next)
    public void onClickBtnNext() {
        StatisticsManager.getInstance().onEvent(1702);
        // Recomputes the same request code as the get-code listener, so verification uses the same
        // flow as the code request.
        int requestCode = flowType == 1 ? LoginRequests.SMS_FOR_REGISTER : LoginRequests.SMS_FOR_RESET_PASSWORD;
        presenter.verifySmsCode(mPhoneNum.getText(), mVerifiedCode.getText(), requestCode);
    }

    @OnClick(R.id.activity_use_gp_register)
    public void onClickUserGPRegister() {
        StatisticsManager.getInstance().onEvent(1701);
        // Finishes this screen after opening the alternate registration, so back does not return
        // here.
        ViewJumpManager.openGpRegister(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The presenter is asked first, and the normal back behavior runs only when it declines.
        if (presenter != null && presenter.shouldHandleBack()) {
            presenter.handleBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the presenter after the base cleanup. The null check covers a destroy that happens
        // before initPresenter ran.
        super.onDestroy();
        if (presenter != null) {
            presenter.stop();
        }
    }
}
