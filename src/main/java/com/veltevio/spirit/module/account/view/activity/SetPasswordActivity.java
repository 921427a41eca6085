/*
 * Collects a new password twice and submits it either to complete a phone registration or to reset
 * a forgotten password. The launching intent supplies the type along with the phone number and SMS
 * code from the previous step, and the type decides which presenter is created. onClickSubmit
 * sends the inputs through the matching presenter. Registration success sets creation flags and
 * opens the main screen, reset success logs out and finishes, and both error callbacks use the
 * shared error display.
 */
package com.veltevio.spirit.module.account.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltevio.spirit.R;
import com.veltevio.spirit.contract.PasswordContract;
import com.veltevio.spirit.contract.RegisterContract;
import com.veltevio.spirit.presenter.PasswordPresenter;
import com.veltevio.spirit.presenter.RegisterPresenter;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.statistics.StatisticsManager;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.module.account.view.widget.GameInputView;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.user.model.UserManager;

public class SetPasswordActivity extends AccountBaseActivity
        implements PasswordContract.PasswordView, RegisterContract.RegisterView {

    @BindView(R.id.activity_set_password_title_bar)
    TitleBar mTitleBar;

    @BindView(R.id.activity_set_password_password)
    GameInputView mPassword;

    @BindView(R.id.activity_set_password_password_again)
    GameInputView mPasswordAgain;

    /**
     * 1 selects registration and 2 selects password reset; 1 is kept when the intent has no extra.
     */
    private int passwordType = 1;

    /**
     * Phone number and SMS code from the intent. They are null when the extras are missing and are
     * passed unchanged to whichever presenter submits.
     */
    private String mobileNum;

    private String smsCode;

    private PasswordPresenter passwordPresenter;

    private RegisterPresenter registerPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        ButterKnife.bind(this);
        // Must run before initPresenter, which chooses the presenter based on passwordType.
        readIntent();

        initPresenter();
        initViews();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            passwordType = intent.getIntExtra("SET_PASSWORD_TYPE", 1);
            mobileNum = intent.getStringExtra("MOBILE_NUM");
            smsCode = intent.getStringExtra("SMS_CODE");
        }
    }

    private void initPresenter() {
        // Only one presenter is ever created and the other stays null. Any type other than 1 or 2
        // gets passwordPresenter, but onClickSubmit then does nothing.
        if (passwordType == 1) {
            registerPresenter = new RegisterPresenter(this);
        } else {
            passwordPresenter = new PasswordPresenter(this);
        }
    }

    private void initViews() {
        mTitleBar.setTitle(R.string.set_password_title);
        mTitleBar.setLeftImage(R.drawable.common_icon_title_bar_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the base onBackPressed directly, skipping this class's empty override.
                SetPasswordActivity.super.onBackPressed();
            }
        });

        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordAgain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPassword.setInputMaxLength(16);
        mPasswordAgain.setInputMaxLength(16);
    }

    @OnClick(R.id.activity_set_password_submit)
    public void onClickSubmit() {
        // Logs event 1703, then passes false, an empty string, both password entries, and the
        // number and code from the intent.
        if (passwordType == 1 && registerPresenter != null) {
            StatisticsManager.getInstance().onEvent(1703);
            registerPresenter.register(false, "", mPassword.getText(), mPasswordAgain.getText(), mobileNum, smsCode);
        } else if (passwordType == 2 && passwordPresenter != null) {
            StatisticsManager.getInstance().onEvent(1707);
            // Reset passes true with an empty old password. ModifyPasswordActivity instead passes
            // false with the old password and no number or code.
            passwordPresenter.changePassword(true, mPassword.getText(), mPasswordAgain.getText(), "", mobileNum, smsCode);
        }
    }

    @Override
    public void onPasswordChanged(boolean success) {
        // Same handling as ModifyPasswordActivity: the success flag is ignored, the user is logged
        // out, and the screen closes.
        UserManager.getInstance().logout(this, null);
        finish();
    }

    @Override
    public void onRequestError(Protocol.Response response) {
        showRequestError(response);
    }

    // The system back key is ignored here; the title bar back button still leaves the screen.
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onRegisterSuccess() {
        // Sets the create type to 0 and the tips type to 1 before opening the main screen; this
        // activity does not finish itself here.
        UserManager.getInstance().setCreateType(0);
        UserManager.getInstance().setCreateTipsType(1);
        ViewJumpManager.openMainActivity(this);
    }

    @Override
    public void onSubmitError(Protocol.Response response) {
        showRequestError(response);
    }
}
