/*
 * Connects GPRegisterActivity's annotated fields and click handlers to views under a given root.
 * The constructor looks up each required view by ID, casts it to the field's type, and wires the
 * two buttons through debouncing listeners that call the activity's methods. unbind reverses this
 * exactly once, clearing the fields and listeners so the views no longer reach the activity.
 */
package com.veltevio.spirit.module.account.view.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;
import com.veltevio.spirit.module.account.view.widget.GameInputView;
import com.veltevio.spirit.view.titlebar.TitleBar;

public class GPRegisterActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; a null value marks that the bindings are already
     * cleared.
     */
    private GPRegisterActivity target;

    /**
     * The button views are kept only so that unbind can detach their listeners.
     */
    private View registerButton;
    private View phoneRegisterButton;

    public GPRegisterActivity_ViewBinding(final GPRegisterActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType fails when the ID is missing or the view has another type, and
        // the quoted text names the field in that error.
        target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.activity_gp_register_title_bar, "field 'mTitleBar'", TitleBar.class);
        target.mUserId = Utils.findRequiredViewAsType(source, R.id.activity_gp_register_user_id, "field 'mUserId'", GameInputView.class);
        target.mPassword = Utils.findRequiredViewAsType(source, R.id.activity_gp_register_password, "field 'mPassword'", GameInputView.class);
        target.mPasswordAgain = Utils.findRequiredViewAsType(source, R.id.activity_gp_register_password_again, "field 'mPasswordAgain'", GameInputView.class);
        target.mTips = Utils.findRequiredViewAsType(source, R.id.activity_gp_register_tips, "field 'mTips'", TextView.class);
        view = Utils.findRequiredView(source, R.id.activity_gp_register_btn_register, "method 'onClickRegister'");
        registerButton = view;
        // The debouncing listener ignores a click that follows too closely on one just handled, so
        // a double tap does not register twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickRegister();
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_gp_register_use_phone_register, "method 'onClickUserPhoneRegister'");
        phoneRegisterButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickUserPhoneRegister();
            }
        });
    }

    @Override
    public void unbind() {
        GPRegisterActivity target = this.target;
        // A second unbind throws instead of failing on the nulled fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitleBar = null;
        target.mUserId = null;
        target.mPassword = null;
        target.mPasswordAgain = null;
        target.mTips = null;

        // Clearing the listeners drops the anonymous classes that hold the activity.
        registerButton.setOnClickListener(null);
        registerButton = null;
        phoneRegisterButton.setOnClickListener(null);
        phoneRegisterButton = null;
    }
}
