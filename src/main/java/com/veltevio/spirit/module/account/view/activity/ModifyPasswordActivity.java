/*
 * Lets a signed-in user change the password by entering the old one and the new one twice. Tapping
 * done passes the three inputs to PasswordPresenter. Its callbacks return to onPasswordChanged,
 * which logs the user out and closes the screen, or to onRequestError, which reuses the shared
 * error display.
 */
package com.veltevio.spirit.module.account.view.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltevio.spirit.R;
import com.veltevio.spirit.contract.PasswordContract;
import com.veltevio.spirit.helper.ActivityHelper;
import com.veltevio.spirit.presenter.PasswordPresenter;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.module.account.view.widget.GameInputView;
import com.veltevio.user.model.UserManager;

public class ModifyPasswordActivity extends AccountBaseActivity implements PasswordContract.PasswordView {

    @BindView(R.id.activity_modify_password_title_bar)
    TitleBar mTitleBar;

    @BindView(R.id.activity_modify_password_old_password)
    GameInputView mOldPassword;

    @BindView(R.id.activity_modify_password_new_password)
    GameInputView mNewPassword;

    @BindView(R.id.activity_modify_password_new_password_again)
    GameInputView mNewPasswordAgain;

    private PasswordPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        // Binding has to happen before initViews, because initViews dereferences the bound fields.
        ButterKnife.bind(this);
        initViews();

        // Created after the views are set up. onClickDone checks for null, so a tap before this
        // point does nothing.
        presenter = new PasswordPresenter(this);
    }

    private void initViews() {
        mTitleBar.setTitle(R.string.modify_password_title);
        mTitleBar.setLeftImage(R.drawable.common_icon_title_bar_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.hide(ModifyPasswordActivity.this);
                onBackPressed();
            }
        });

        // All three fields mask their text and cap input at 16 characters.
        mOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mNewPasswordAgain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mOldPassword.setInputMaxLength(16);
        mNewPassword.setInputMaxLength(16);
        mNewPasswordAgain.setInputMaxLength(16);
    }

    @OnClick(R.id.activity_modify_password_btn_done)
    public void onClickDone() {
        if (presenter != null) {
            // The false flag and the two empty strings for phone number and SMS code select the
            // old-password path. SetPasswordActivity instead passes true, an empty old password,
            // and a phone number and code.
            presenter.changePassword(false, mNewPassword.getText(), mNewPasswordAgain.getText(), mOldPassword.getText(), "", "");
        }
    }

    @Override
    public void onPasswordChanged(boolean success) {
        // The success flag is ignored: this always logs out, passing null as the second argument,
        // and then finishes the screen.
        UserManager.getInstance().logout(this, null);
        finish();
    }

    @Override
    public void onRequestError(Protocol.Response response) {
        showRequestError(response);
    }

}
