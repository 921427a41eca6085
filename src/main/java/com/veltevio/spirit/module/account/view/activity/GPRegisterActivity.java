/*
 * Runs a registration form for a plain account ID. onCreate inflates the layout, binds the views,
 * sets input limits and a tappable agreement link, then creates a RegisterPresenter with this
 * activity as its callback. The register button passes the three field texts to the presenter,
 * which answers through onRegisterSuccess or onRegisterFailed. A second button switches to phone
 * registration and closes this screen.
 */
package com.veltevio.spirit.module.account.view.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.veltevio.spirit.contract.RegisterContract;
import com.veltevio.spirit.module.account.view.widget.GameInputView;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.spirit.presenter.RegisterPresenter;
import com.veltevio.spirit.proto.ProtocolMessage;
import com.veltevio.spirit.statistics.StatisticsManager;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.user.model.UserManager;

public class GPRegisterActivity extends AccountBaseActivity implements RegisterContract.RegisterCallback {

    @BindView(R.id.activity_gp_register_title_bar)
    TitleBar mTitleBar;
    @BindView(R.id.activity_gp_register_user_id)
    GameInputView mUserId;
    @BindView(R.id.activity_gp_register_password)
    GameInputView mPassword;
    @BindView(R.id.activity_gp_register_password_again)
    GameInputView mPasswordAgain;
    @BindView(R.id.activity_gp_register_tips)
    TextView mTips;

    private RegisterPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gp_register);
        // Binding must come before initViews, which uses every bound view.
        ButterKnife.bind(this);
        initViews();
        // The presenter is created only after the views are configured, and onClickRegister skips
        // the call while this field is still null.
        presenter = new RegisterPresenter(this);
    }

    private void initViews() {
        mTitleBar.setTitle(R.string.register_gp_register);
        mTitleBar.setLeftImage(R.drawable.common_icon_title_bar_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().onEvent(1704);
                onBackPressed();
            }
        });

        // The user ID is capped at 20 characters and both password fields at 16, the same upper
        // bound the login screen checks.
        mUserId.setInputType(InputType.TYPE_CLASS_TEXT);
        mUserId.setInputMaxLength(20);
        // The password variation only masks input when combined with TYPE_CLASS_TEXT, so both
        // flags are set on each password field.
        mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mPasswordAgain.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mPassword.setInputMaxLength(16);
        mPasswordAgain.setInputMaxLength(16);

        String prefix = getString(R.string.register_agreement_prefix);
        String suffix = getString(R.string.register_agreement_suffix);
        // The span runs from prefix.length() to the end, so only the suffix is tappable; for
        // example a 10-character prefix and 8-character suffix give a link over positions 10 to
        // 18.
        SpannableString ss = new SpannableString(prefix + suffix);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ViewJumpManager.openWebPage(GPRegisterActivity.this, getString(R.string.register_agreement_title), ServerUrls.agreementUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link in the shared blue color with no underline.
                ds.setColor(ContextCompat.getColor(GPRegisterActivity.this, R.color.common_blue));
                ds.setUnderlineText(false);
            }
        }, prefix.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView never passes taps to the ClickableSpan, and the
        // link would do nothing.
        mTips.setMovementMethod(LinkMovementMethod.getInstance());
        mTips.setText(ss);
    }

    @OnClick(R.id.activity_gp_register_btn_register)
    public void onClickRegister() {
        StatisticsManager.getInstance().onEvent(1706);
        if (presenter != null) {
            // No checks are made here; the texts go to the presenter as typed, along with a fixed
            // true and two empty strings.
            presenter.register(true, mUserId.getText(), mPassword.getText(), mPasswordAgain.getText(), "", "");
        }
    }

    @OnClick(R.id.activity_gp_register_use_phone_register)
    public void onClickUserPhoneRegister() {
        StatisticsManager.getInstance().onEvent(1705);
        ViewJumpManager.openPhoneRegister(this, 1);
        // This screen is finished, so backing out of phone registration does not return here.
        finish();
    }

    @Override
    public void onRegisterSuccess() {
        // Login and finish states are updated before the main screen opens; this activity is not
        // finished here.
        UserManager.getInstance().setLoginState(0);
        UserManager.getInstance().setFinishState(1);
        ViewJumpManager.openMainActivity(this);
    }

    @Override
    public void onRegisterFailed(ProtocolMessage.LoginResponse loginResponse) {
        // The error code from the response goes to the shared showRequestError handler.
        showRequestError(loginResponse.getResponse());
    }
}
