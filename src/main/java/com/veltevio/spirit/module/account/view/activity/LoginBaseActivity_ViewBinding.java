/*
 * Connects LoginBaseActivity's annotated fields and click handlers to views under a given root.
 * The constructor looks up all six required views by ID and casts each to its field type, then
 * wires the login, forgot-password and register buttons through debouncing listeners that call the
 * matching activity methods. unbind undoes this exactly once: it nulls the fields, detaches the
 * listeners and drops its own references.
 */
package com.veltevio.spirit.module.account.view.activity;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;
import com.veltevio.spirit.module.account.view.widget.GameInputView;
import com.veltevio.spirit.module.account.view.widget.SizeChangeRelativeLayout;
import com.veltevio.spirit.view.titlebar.TitleBar;

public class LoginBaseActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; a null value marks the bindings as already cleared.
     */
    private LoginBaseActivity target;

    /**
     * The three button views are kept only so unbind can remove their listeners.
     */
    private View loginButton;
    private View forgetPasswordButton;
    private View registerButton;

    public LoginBaseActivity_ViewBinding(final LoginBaseActivity target, View source) {
        this.target = target;

        View view;
        // Each lookup fails if the ID is missing or the view has another type, and the quoted text
        // names the field in that error.
        target.mInputUserId = Utils.findRequiredViewAsType(source, R.id.activity_login_input_user_id, "field 'mInputUserId'", GameInputView.class);
        target.mInputPassword = Utils.findRequiredViewAsType(source, R.id.activity_login_input_password, "field 'mInputPassword'", GameInputView.class);
        target.mScrollView = Utils.findRequiredViewAsType(source, R.id.activity_login_scroll_view, "field 'mScrollView'", ScrollView.class);
        target.mRoot = Utils.findRequiredViewAsType(source, R.id.activity_login_root, "field 'mRoot'", SizeChangeRelativeLayout.class);
        target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.activity_login_title_bar, "field 'mTitleBar'", TitleBar.class);
        target.mBottomTextView = Utils.findRequiredViewAsType(source, R.id.login_tips_belows_textview, "field 'mBottomTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.activity_login_btn_login, "method 'onClickLoginBtn'");
        loginButton = view;
        // A click that follows too closely on one just handled is ignored, so a double tap sends
        // one login request, not two.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickLoginBtn();
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_login_forget_password, "method 'onClickForgetPassword'");
        forgetPasswordButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickForgetPassword();
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_login_register, "method 'onClickRegister'");
        registerButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickRegister();
            }
        });
    }

    @Override
    public void unbind() {
        LoginBaseActivity target = this.target;
        // Throws on a second unbind instead of failing on already-cleared references.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mInputUserId = null;
        target.mInputPassword = null;
        target.mScrollView = null;
        target.mRoot = null;
        target.mTitleBar = null;
        target.mBottomTextView = null;

        // Removing the listeners releases the anonymous classes that hold the activity.
        loginButton.setOnClickListener(null);
        loginButton = null;
        forgetPasswordButton.setOnClickListener(null);
        forgetPasswordButton = null;
        registerButton.setOnClickListener(null);
        registerButton = null;
    }
}
