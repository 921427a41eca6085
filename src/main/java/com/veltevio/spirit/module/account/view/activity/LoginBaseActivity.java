/*
 * Runs a login screen that prefills the account field, offers a dropdown PopupWindow of stored
 * accounts to pick or delete, and sends either a password login or a token login. Whether the
 * popup is open is kept in isPopupShowing and shown by the arrow icon, and a touch on the scroll
 * view or on either field closes it. currentUser and cachedPassword together choose the login
 * path: if the chosen account has a token and the password field still holds the text set when the
 * account was filled in, the stored token is sent instead of the password. Results return through
 * onLoginSuccess and onLoginError.
 */
package com.veltevio.spirit.module.account.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltevio.spirit.R;
import com.veltevio.spirit.dialog.ConfirmDialog;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.helper.ActivityHelper;
import com.veltevio.spirit.login.LoginRequests;
import com.veltevio.spirit.module.account.view.widget.GameInputView;
import com.veltevio.spirit.module.account.view.widget.SizeChangeRelativeLayout;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.script4.ScriptRunner;
import com.veltevio.spirit.statistics.StatisticsManager;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.util.AccountValidator;
import com.veltevio.spirit.util.StringUtils;
import com.veltevio.spirit.util.ScreenUtils;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.user.model.UserInfo;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.UserSession;

import java.util.ArrayList;

public class LoginBaseActivity extends AccountBaseActivity implements LoginRequests.LoginCallback {

    @BindView(R.id.activity_login_input_user_id)
    GameInputView mInputUserId;
    @BindView(R.id.activity_login_input_password)
    GameInputView mInputPassword;
    @BindView(R.id.activity_login_scroll_view)
    ScrollView mScrollView;
    @BindView(R.id.activity_login_root)
    SizeChangeRelativeLayout mRoot;
    @BindView(R.id.activity_login_title_bar)
    TitleBar mTitleBar;
    @BindView(R.id.login_tips_belows_textview)
    TextView mBottomTextView;

    /**
     * Created in initPopup. The touch listeners set earlier in initViews call dismiss on it, which
     * works because initPopup runs before initViews returns.
     */
    private PopupWindow popupWindow;
    private ViewGroup popupContainer;
    private LinearLayout userListContent;
    private ArrayList<ViewGroup> userItemViews;
    /**
     * togglePopup reads this flag to decide whether to open or close the popup.
     */
    private boolean isPopupShowing = false;
    /**
     * The dot of the row for the account now in the field; only this one is kept visible.
     */
    private View selectedDot;
    /**
     * The account the form is tied to; onClickLoginBtn uses its token and fields to choose token
     * login.
     */
    private UserInfo currentUser;
    /**
     * Set by touches on the two fields; it decides which field regains focus after the root
     * shrinks.
     */
    private boolean isPasswordFocused;
    /**
     * The password text when the account was filled in; if the field still equals it at login, the
     * token path can be used.
     */
    private String cachedPassword;
    /**
     * UIN of the session when the screen opened, or 0 if there was none; onLoginSuccess compares
     * it to spot an account switch.
     */
    private long lastUin = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        // Must be read before initViews, which uses currentUser.
        currentUser = UserSession.getLastUserInfo();
        initViews();
        // Read after initViews so the snapshot reflects the session as it was before any login on
        // this screen.
        if (UserSession.getLoginInfo() != null) {
            lastUin = UserSession.getLoginInfo().getUin();
        }
    }

    private void initViews() {
        mTitleBar.setLeftImage(R.drawable.common_icon_title_bar_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().onEvent(1600);
                onBackPressed();
            }
        });

        // 设置用户ID的输入信息
        mInputUserId.setInputMaxLength(20);
        mInputUserId.setArrowListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePopup();
            }
        });

        String current;
        // A saved LAST_USER_ID wins over the last user's name; for example, a saved "bob" with
        // last user "amy" prefills "bob".
        if (!TextUtils.isEmpty(PreferenceUtils.getString("LAST_USER_ID", ""))) {
            current = PreferenceUtils.getString("LAST_USER_ID", "");
        } else {
            current = currentUser.userName;
        }

        if (!TextUtils.isEmpty(current)) {
            mInputUserId.setText(current);
            // Puts the cursor after the prefilled text.
            mInputUserId.getEditText().setSelection(current.length());
        }

        // 设置密码的输入信息
        mInputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mInputPassword.setInputMaxLength(16);

        // If the prefilled ID is not the last user, that ID's stored info is looked up instead,
        // which gives null when it is not stored.
        if (!current.equals(currentUser.userName)) {
            currentUser = UserSession.findUserInfo(current);
        }

        if (!TextUtils.isEmpty(mInputUserId.getText())) {
            // The fixed string is put in only when the account is known, its name matches exactly
            // and it has a token; otherwise the password field is cleared.
            if (currentUser == null || !current.equals(currentUser.userName) || TextUtils.isEmpty(currentUser.token)) {
                mInputPassword.setText("");
            } else {
                mInputPassword.setText("a8roejesa8");
            }
        }

        // On shrink the bottom tip is hidden and, after 200 ms, the scroll view jumps to its
        // bottom and focus returns to the field touched last; on restore the tip shows again.
        mRoot.setSizeChangeListener(new SizeChangeRelativeLayout.SizeChangeListener() {
            @Override
            public void onSizeShrunk() {
                if (mBottomTextView != null) {
                    mBottomTextView.setVisibility(View.INVISIBLE);
                }
                if (mScrollView != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            if (isPasswordFocused) {
                                mInputPassword.requestInputFocus();
                            } else {
                                mInputUserId.requestInputFocus();
                            }
                        }
                    }, 200L);
                }
            }

            @Override
            public void onSizeRestored() {
                if (mBottomTextView != null) {
                    mBottomTextView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Letting the scroll view take focus before its children, even in touch mode, means
        // requestFocusFromTouch in its touch listener pulls focus away from both fields.
        mScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mScrollView.setFocusable(true);
        mScrollView.setFocusableInTouchMode(true);
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isPopupShowing = false;
                setArrowState(false);
                popupWindow.dismiss();
                v.requestFocusFromTouch();
                // Returning false leaves the touch for normal scrolling; the field listeners below
                // return false too, so editing still works.
                return false;
            }
        });
        mInputPassword.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isPasswordFocused = true;
                isPopupShowing = false;
                setArrowState(false);
                popupWindow.dismiss();
                return false;
            }
        });

        mInputUserId.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isPasswordFocused = false;
                isPopupShowing = false;
                setArrowState(false);
                popupWindow.dismiss();
                return false;
            }
        });

        mInputUserId.requestFocus();

        // initPopup must run before updatePopupVisibility, which dismisses the popup when no
        // accounts are stored.
        initPopup();
        updatePopupVisibility();
        // Snapshot taken after the prefill, so an untouched token-backed field matches it at
        // login.
        cachedPassword = mInputPassword.getText();
    }

    private void initPopup() {
        popupWindow = new PopupWindow();
        // Width is the screen width minus padding on both sides; for example, a 1080 px screen
        // with 48 px padding gives 984 px.
        popupWindow.setWidth(ScreenUtils.getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.common_padding) * 2);
        popupWindow.setHeight(getResources().getDimensionPixelSize(R.dimen.user_info_list_pop_window_height));
        popupContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.login_popup_user_list, null);
        popupWindow.setContentView(popupContainer);
        popupWindow.setBackgroundDrawable(null);
        userListContent = popupContainer.findViewById(R.id.login_popup_user_content);
        userItemViews = new ArrayList<>();
        // One row per stored account, in list order. Rows are not rebuilt later; a deletion
        // removes its row by tag.
        for (int i = 0; i < UserSession.getUserInfoList().size(); ++i) {
            ViewGroup viewGroup = createUserItem(UserSession.getUserInfoList().get(i));
            userItemViews.add(viewGroup);
            userListContent.addView(viewGroup);
        }

        popupContainer.findViewById(R.id.login_pop_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPopupShowing = false;
                setArrowState(false);
                popupWindow.dismiss();
            }
        });

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch outside the popup closes it and is consumed.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    isPopupShowing = false;
                    setArrowState(false);
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    private ViewGroup createUserItem(UserInfo userInfo) {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.login_popup_user_list_item, null);
        TextView username = viewGroup.findViewById(R.id.login_pop_user_name);
        username.setText(userInfo.userName);
        ((TextView) viewGroup.findViewById(R.id.login_pop_recent_login)).setText(StringUtils.format(getString(R
                .string.login_last_login_game), userInfo.lastLoginGame));
        View dot = viewGroup.findViewById(R.id.login_pop_dot);
        // Matches case-insensitively against the field text, by user name or by a non-empty phone;
        // for example, a field of "Amy" marks the stored "amy". If several rows match, the last
        // one becomes selectedDot.
        if (userInfo.userName.toLowerCase().equals(mInputUserId.getEditText
                ().getText().toString().toLowerCase()) || (!TextUtils.isEmpty(userInfo.phone) && userInfo.phone
                .toLowerCase().equals(mInputUserId.getEditText().getText().toString().toLowerCase()))) {
            dot.setVisibility(View.VISIBLE);
            selectedDot = dot;
        } else {
            dot.setVisibility(View.INVISIBLE);
        }
        // All tags hold the user name: the row tag lets a deletion find the row with
        // findViewWithTag, and the button tags let the click handlers look up the UserInfo.
        viewGroup.setTag(userInfo.userName);
        View deleteBtn = viewGroup.findViewById(R.id.login_pop_btn_delete);
        deleteBtn.setOnClickListener(itemClickListener);
        deleteBtn.setTag(userInfo.userName);
        viewGroup.findViewById(R.id.login_pop_main).setOnClickListener(itemClickListener);
        viewGroup.findViewById(R.id.login_pop_main).setTag(userInfo.userName);
        return viewGroup;
    }

    private void setArrowState(boolean isOpen) {
        if (isOpen) {
            mInputUserId.getArrow().setImageResource(R.drawable.arrow_up);
        } else {
            mInputUserId.getArrow().setImageResource(R.drawable.arrow_down);
        }
    }

    private void updatePopupVisibility() {
        // With no stored accounts the arrow is hidden and the popup closed; otherwise the arrow is
        // shown pointing down.
        if (UserSession.getUserInfoList().size() <= 0) {
            setArrowState(false);
            popupWindow.dismiss();
            mInputUserId.getArrow().setVisibility(View.GONE);
        } else {
            setArrowState(false);
            mInputUserId.getArrow().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by each row's delete button and main area and routed by view ID; other IDs are
     * ignored.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.login_pop_btn_delete:
                    onDeleteUserClick(view);
                    break;
                case R.id.login_pop_main:
                    onUserItemClick(view);
                    break;
            }
        }
    };

    private void onUserItemClick(View view) {
        final UserInfo userInfo = UserSession.findUserInfo((String) view.getTag());
        isPopupShowing = false;
        setArrowState(false);
        popupWindow.dismiss();
        if (userInfo != null) {
            mInputUserId.setText(userInfo.userName);
            mInputUserId.getEditText().setSelection(mInputUserId.getEditText().getText().length());
            // With a token, the fixed string goes into both the field and cachedPassword, so an
            // unedited field leads to token login. Without one, the field is cleared and
            // rememberPassword is switched off on the stored object.
            if (!TextUtils.isEmpty(userInfo.token)) {
                mInputPassword.setText("a8roejesa8");
                cachedPassword = "a8roejesa8";
            } else {
                mInputPassword.setText("");
                userInfo.rememberPassword = false;
            }
        }

        // Moves the selection dot to the tapped row and hides the old one.
        View dotView = view.findViewById(R.id.login_pop_dot);
        if (dotView.getVisibility() != View.VISIBLE) {
            dotView.setVisibility(View.VISIBLE);
            if (selectedDot != null) {
                selectedDot.setVisibility(View.INVISIBLE);
            }
            selectedDot = dotView;
        }
        // Set even when the lookup gave null, which sends the next login down the password path.
        currentUser = userInfo;
    }

    private void onDeleteUserClick(View view) {
        final UserInfo user = UserSession.findUserInfo((String) view.getTag());
        String userName = "";
        if (user != null) {
            userName = user.userName;
        }
        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setCancelable(false);
        // The dialog names the account, or uses an empty name when it is not found; it is not
        // cancelable, so only its buttons close it.
        confirmDialog.setContent(getString(R.string.delete_account_login_info_content, userName));
        confirmDialog.setCancelText(getString(R.string.cancel));
        confirmDialog.setConfirmText(getString(R.string.common_confirm));
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(Dialog dialog, Context context) {
                // Removes the account from the session, drops its row by tag, then re-checks the
                // arrow so that deleting the last account hides it.
                UserSession.removeUserInfo(user.userName);
                userListContent.removeView(userListContent.findViewWithTag(user.userName));
                updatePopupVisibility();
                dialog.dismiss();
            }

            @Override
            public void onCancel(Dialog dialog, Context context) {
                dialog.dismiss();
            }
        });
        DialogManager.show(this, confirmDialog);
    }

    private void togglePopup() {
        if (isPopupShowing) {
            setArrowState(false);
            isPopupShowing = false;
            popupWindow.dismiss();
        } else {
            setArrowState(true);
            isPopupShowing = true;
            // 当有键盘弹起的时候, 需要有个延迟的效果
            int delay = 0;
            // If the soft keyboard is shown for either field, the popup waits 500 ms before
            // appearing; otherwise it opens at once.
            if (ActivityHelper.isSoftInputShown(this, mInputUserId.getEditText()) || ActivityHelper.isSoftInputShown(this, mInputPassword.getEditText
                    ())) {
                delay = 500;
            }
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View view = findViewById(R.id.activity_login_input_user_id);
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    // Shown just below the user ID field: y is the field's top in the window plus
                    // its height, so a top of 300 and a height of 120 give 420.
                    popupWindow.showAtLocation(view, Gravity.TOP, 0, location[1] + view.getHeight
                            ());
                }
            }, delay);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always closes this screen, sets the login state and hides the keyboard.
        finish();
        UserManager.getInstance().setLoginState(2);
        ActivityHelper.hideSoftInput(this);
    }

    @OnClick(R.id.activity_login_btn_login)
    public void onClickLoginBtn() {
        StatisticsManager.getInstance().onEvent(1601);
        String username = mInputUserId.getText();
        String password = mInputPassword.getText();

        // Checks run in order and only the first failure is toasted.
        if (TextUtils.isEmpty(username)) {
            ToastUtils.show(R.string.login_error_for_account_empty);
        } else if (!AccountValidator.isUserName(username) && !AccountValidator.isPhoneNumber(username)) {
            ToastUtils.show(R.string.login_error_for_account_error);
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.show(R.string.login_error_for_password_empty);
        } else if (password.length() < 6 || password.length() > 16) {
            ToastUtils.show(getString(R.string.login_error_for_password_error));
        } else if (currentUser == null || currentUser.lastLoginTime <= 0 || !username.equals(currentUser.userName) || TextUtils.isEmpty(currentUser.token) || !cachedPassword.equals(password)) {
            showLoadingIfConnected(LoginRequests.loginWithPassword(username, password, this));
        } else {
            showLoadingIfConnected(LoginRequests.loginWithToken(username, currentUser.token, this));
        }
    }

    private void showLoadingIfConnected(boolean isConnected) {
        // True shows the loading dialog; false shows the no-network toast.
        if (isConnected) {
            showLoadingDialog();
        } else {
            ToastUtils.show(R.string.common_no_net);
        }
    }

    @OnClick(R.id.activity_login_forget_password)
    public void onClickForgetPassword() {
        StatisticsManager.getInstance().onEvent(1603);
        ViewJumpManager.openPhoneRegister(this, 2);
    }

    @OnClick(R.id.activity_login_register)
    public void onClickRegister() {
        StatisticsManager.getInstance().onEvent(1602);
        ViewJumpManager.openPhoneRegister(this, 1);
    }

    @Override
    public void onLoginSuccess() {
        dismissLoadingDialog();
        ToastUtils.show(R.string.login_success);
        // Script cache is cleared when the logged-in UIN differs from the one saved at creation;
        // with no earlier session lastUin is 0, so any login clears it.
        if (lastUin != UserSession.getLoginInfo().getUin()) {
            ScriptRunner.getInstance(this).clearScriptCache();
        }
        UserManager.getInstance().setLoginState(0);
        finish();
    }

    @Override
    public void onLoginError(int error) {
        dismissLoadingDialog();
        // The loading dialog closes for every error, but only code 1026 is acted on: the first
        // stored account whose name matches case-insensitively and has a token loses it, and the
        // list is saved, so the next attempt uses the password path.
        if (error == 1026) {
            UserInfo userInfo = UserSession.findUserInfo(mInputUserId.getText());
            if (userInfo == null) {
                return;
            }
            for (UserInfo item : UserSession.getUserInfoList()) {
                if (userInfo.userName.toLowerCase().equals(item.userName.toLowerCase()) && !item.token.equals("")) {
                    item.token = "";
                    UserSession.saveUserInfoList(UserSession.getUserInfoList());
                    return;
                }
            }
        }
    }
}
