/*
 * Drives the account screens under Robolectric against StubServer. Each test seeds accounts or
 * refusal codes on the server, builds activities, types into GameInputView fields and taps
 * buttons. It then asserts on started intents, toasts, dialogs and UserSession. The helpers share
 * one pattern: a tap is followed by running the main looper, and anything that waits on a server
 * answer is polled with waitFor for up to 15 seconds. signIn logs in directly through
 * LoginRequests to set up the state that a screen then reads.
 */
package com.veltevio.spirit.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veltevio.spirit.AppTestBase;
import com.veltevio.spirit.R;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.login.LoginRequests;
import com.veltevio.spirit.module.account.view.activity.GPRegisterActivity;
import com.veltevio.spirit.module.account.view.activity.LoginBaseActivity;
import com.veltevio.spirit.module.account.view.activity.ModifyPasswordActivity;
import com.veltevio.spirit.module.account.view.activity.PhoneLoginActivity;
import com.veltevio.spirit.module.account.view.activity.PhoneRegister_ForgetPassword_Activity;
import com.veltevio.spirit.module.account.view.activity.SetPasswordActivity;
import com.veltevio.spirit.module.account.view.widget.GameInputView;
import com.veltevio.spirit.module.script.view.activity.MainActivity;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.stubserver.StubServer;
import com.veltevio.user.model.LogoutCallback;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;


/** The account screens driven against the stand-in server. */
public class AccountTest extends AppTestBase {

    private static final String NAME = "player01";
    private static final String PASSWORD = "secret123";
    private static final String NEW_PASSWORD = "better456";
    /**
     * Serves both as the typed phone number and as the key for StubServer.smsCodeFor, so the code
     * typed in matches the one the stub issued for it.
     */
    private static final String PHONE = "13800138000";
    /**
     * Expected password-field text when a screen shows an account with a saved token; the tests
     * only compare against it and never type it.
     */
    private static final String TOKEN_TEXT = "a8roejesa8";
    /**
     * Ids of the login screen's account and password inputs, shared by the login tests and the
     * type and text helpers.
     */
    private static final int USER = R.id.activity_login_input_user_id;
    private static final int PWD = R.id.activity_login_input_password;

    @Before
    public void freshSession() {
        // Prefs are new for each test; the SDK keeps its session in statics.
        UserManager.getInstance().refreshUserInfo();
    }

    /**
     * Phone registration: request a code, watch the countdown, enter the code, then
     * SetPasswordActivity must log in with that phone and open MainActivity.
     */
    @Test
    public void registerByPhoneThenSetPasswordOpensMain() {
        PhoneRegister_ForgetPassword_Activity phone = build(PhoneRegister_ForgetPassword_Activity.class, null);
        type(phone, R.id.activity_phone_register_phone_num, PHONE);
        final TextView getCode = rightText(phone);
        click(getCode);
        // The button is disabled once the screen has the send answer, so this wait confirms that
        // the request came back.
        assertTrue(waitFor(() -> !getCode.isEnabled(), 15000));
        // The countdown label starts at 60 and is formatted through the app's string resource, so
        // the assertion does not depend on the wording.
        assertEquals(phone.getString(R.string.account_phone_verification_code_countdown, 60), getCode.getText().toString());
        type(phone, R.id.activity_phone_register_verified_code, StubServer.smsCodeFor(PHONE));
        click(phone.findViewById(R.id.activity_phone_register_btn_next));
        Intent next = nextStarted(phone, SetPasswordActivity.class);
        // In registration mode the phone screen stays open after starting SetPasswordActivity,
        // unlike the reset mode below, where it finishes.
        assertFalse(phone.isFinishing());
        // Advancing the main looper by 61 seconds runs past the whole 60-second countdown, after
        // which the button must be enabled again.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(getCode.isEnabled());

        SetPasswordActivity set = build(SetPasswordActivity.class, next);
        type(set, R.id.activity_set_password_password, PASSWORD);
        type(set, R.id.activity_set_password_password_again, PASSWORD);
        click(set.findViewById(R.id.activity_set_password_submit));
        nextStarted(set, MainActivity.class);
        assertTrue(UserSession.isLoggedIn());
        // The session must carry the phone number typed on the first screen.
        assertEquals(PHONE, UserSession.getLoginInfo().phone);
    }

    /**
     * Each switch between the two registration screens must finish the screen it leaves, and the
     * way back to phone registration carries type 1.
     */
    @Test
    public void registerByNameAndSwitchBetweenRegistrations() {
        PhoneRegister_ForgetPassword_Activity phone = build(PhoneRegister_ForgetPassword_Activity.class, null);
        click(phone.findViewById(R.id.activity_use_gp_register));
        nextStarted(phone, GPRegisterActivity.class);
        assertTrue(phone.isFinishing());
        GPRegisterActivity gp = build(GPRegisterActivity.class, null);
        click(gp.findViewById(R.id.activity_gp_register_use_phone_register));
        assertEquals(1, nextStarted(gp, PhoneRegister_ForgetPassword_Activity.class)
                .getIntExtra("PHONE_REGISTER_FORGET_PASSWORD_TYPE", 0));
        assertTrue(gp.isFinishing());

        // A new instance is built because the previous one is already finishing.
        gp = build(GPRegisterActivity.class, null);
        fillGpRegister(gp, NAME);
        nextStarted(gp, MainActivity.class);
        assertEquals(NAME, UserSession.getLoginInfo().userName);
    }

    @Test
    public void loginByPasswordValidatesThenStoresSession() {
        long uin = StubServer.addAccount(NAME, PASSWORD, "");
        final LoginBaseActivity login = build(LoginBaseActivity.class, null);
        // With no earlier login in this test, the account field starts empty.
        assertEquals("", text(login, USER));
        // Each row holds an account, a password and the expected toast id. Rows run in order and
        // overwrite both fields; for example, "1abc" with a valid password must give the
        // account-error toast.
        Object[][] bad = {{"", PASSWORD, R.string.login_error_for_account_empty},
                {"1abc", PASSWORD, R.string.login_error_for_account_error},
                {NAME, "", R.string.login_error_for_password_empty},
                {NAME, "12345", R.string.login_error_for_password_error}};
        for (Object[] c : bad) {
            type(login, USER, (String) c[0]);
            type(login, PWD, (String) c[1]);
            click(login.findViewById(R.id.activity_login_btn_login));
            // The toast is read right after the tap with no wait, so these checks expect
            // validation to answer on the main thread.
            assertEquals(login.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
        }
        // The loop's last row leaves NAME in the account field, so only the password is retyped.
        type(login, PWD, PASSWORD);
        click(login.findViewById(R.id.activity_login_btn_login));
        assertTrue(waitFor(login::isFinishing, 15000));
        assertEquals(login.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertEquals(uin, UserSession.getLoginInfo().getUin());
        // The last account is stored under LAST_USER_ID, and the screen built after it must show
        // that account.
        assertEquals(NAME, PreferenceUtils.getString("LAST_USER_ID", ""));

        // The next login screen is filled with the account and the saved-token text.
        LoginBaseActivity again = build(LoginBaseActivity.class, null);
        assertEquals(NAME, text(again, USER));
        assertEquals(TOKEN_TEXT, text(again, PWD));
    }

    @Test
    public void loginBySavedTokenAndRejectedTokenIsCleared() {
        StubServer.addAccount(NAME, PASSWORD, "");
        // The sign-in leaves a saved token; clearing the login info logs the user out so the login
        // screen is used again.
        assertTrue(signIn(NAME, PASSWORD));
        UserSession.clearLoginInfo();
        final LoginBaseActivity login = build(LoginBaseActivity.class, null);
        // The tap is made without typing anything, so the login has to use the saved token; the
        // stub's request log must then contain type 1602.
        click(login.findViewById(R.id.activity_login_btn_login));
        assertTrue(waitFor(login::isFinishing, 15000));
        assertTrue(UserSession.isLoggedIn());
        assertTrue(StubServer.requestTypes().contains(1602));

        // The server forgot the token: 1026 drops the saved one, the next try needs the password.
        StubServer.expireTokens(NAME);
        UserSession.clearLoginInfo();
        final LoginBaseActivity again = build(LoginBaseActivity.class, null);
        click(again.findViewById(R.id.activity_login_btn_login));
        // Polls until NAME's saved token is empty, then checks the toast and that the user stays
        // logged out on the same screen.
        assertTrue(waitFor(() -> UserSession.findUserInfo(NAME).token.isEmpty(), 15000));
        assertEquals("登录已过期，请重新输入密码", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.isLoggedIn());
        assertFalse(again.isFinishing());
        // A freshly built login screen must no longer prefill the token text in the password
        // field.
        assertEquals("", text(build(LoginBaseActivity.class, null), PWD));
    }

    @Test
    public void wrongPasswordKeepsLoginAndShowsServerMessage() {
        StubServer.addAccount(NAME, PASSWORD, "");
        final LoginBaseActivity login = build(LoginBaseActivity.class, null);
        type(login, USER, NAME);
        type(login, PWD, NEW_PASSWORD);
        click(login.findViewById(R.id.activity_login_btn_login));
        // Waits for both a type 1601 request in the stub log and the loading dialog closing, so
        // the toast is read after the answer has been handled.
        assertTrue(waitFor(() -> StubServer.requestTypes().contains(1601) && !login.isLoadingDialogShowing(), 15000));
        assertFalse(login.isFinishing());
        assertFalse(UserSession.isLoggedIn());
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());

        // A wrong old password when changing it: the server's message (the display's default).
        assertTrue(signIn(NAME, PASSWORD));
        // The change-password screen runs on the session that the sign-in above set up.
        final ModifyPasswordActivity modify = build(ModifyPasswordActivity.class, null);
        fillModify(modify, "wrong789");
        // The toast text is polled, not read once, because the server's answer arrives on another
        // thread.
        assertTrue(waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertFalse(modify.isFinishing());
    }

    @Test
    public void accountErrorCodesShowTheirMessage() {
        final GPRegisterActivity gp = build(GPRegisterActivity.class, null);
        String phoneBound = "该手机号已被绑定";
        String unregistered = "该手机号码尚未注册";
        String failed = gp.getString(R.string.dialog_error_content);
        // Each case holds a refusal code, the expected text, and whether that text comes in a
        // dialog (true) or a toast (false). For example, 1003 must put phoneBound in the dialog's
        // content view, while 1001 shows a toast.
        Object[][] cases = {{1001, "云朵号已存在", false}, {1002, "验证码错误", false}, {1003, phoneBound, true},
                {1004, failed, true}, {1028, unregistered, true}, {1029, "注册失败，账号被冻结", false},
                {1030, "注册失败，IP被限制", false}, {1031, "注册失败，此号已被封", false}, {1032, failed, true},
                {1033, "注册失败，设备被限制", false}, {1050, "注册失败", false}};
        for (Object[] c : cases) {
            // Both shadows are reset so that the wait and the read below see only this code's
            // answer, not the one from the previous case.
            ShadowToast.reset();
            ShadowDialog.reset();
            StubServer.setRegisterRefusal((Integer) c[0]);
            // One screen is reused for every code, so each refusal must leave it able to submit
            // again.
            fillGpRegister(gp, NAME);
            final boolean dialog = (Boolean) c[2];
            assertTrue("no answer to " + c[0], waitFor(() -> dialog ? ShadowDialog.getLatestDialog() != null
                    : ShadowToast.shownToastCount() > 0, 15000));
            String shown = dialog ? ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_content))
                    .getText().toString() : ShadowToast.getTextOfLatestToast();
            assertEquals("code " + c[0], c[1], shown);
        }
        // None of the refusals may log the user in.
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void backMarksLoginCancelled() {
        Activity host = build(GPRegisterActivity.class, null);
        // -1 marks that the callback has not run yet.
        final int[] result = {-1};
        UserManager.getInstance().login(host, new LogoutCallback() {
            @Override
            public void onResult(int r) {
                result[0] = r;
            }
        });
        // The login screen is built from the intent that login() started, so it receives what
        // login() sent.
        LoginBaseActivity login = build(LoginBaseActivity.class, nextStarted(host, LoginBaseActivity.class));
        click(login.findViewById(R.id.left_img));
        assertTrue(login.isFinishing());
        // Leaving through the title bar's left image must finish the screen and report result 2 to
        // the callback.
        assertEquals(2, result[0]);
    }

    @Test
    public void savedAccountsPopupPicksAndDeletes() {
        // Script info is loaded first because the popup row's "recent login" label includes the
        // app name taken from it.
        ScriptInfoManager.getInstance().fetchScriptInfo();
        assertTrue(waitFor(() -> ScriptInfoManager.getInstance().getScriptInfo() != null, 15000));
        StubServer.addAccount(NAME, PASSWORD, "");
        StubServer.addAccount("player02", PASSWORD, "");
        assertTrue(signIn(NAME, PASSWORD));
        assertTrue(signIn("player02", PASSWORD));
        // After the two sign-ins, two accounts are saved; the latest one, player02, fills the
        // account field.
        UserSession.clearLoginInfo();
        LoginBaseActivity login = build(LoginBaseActivity.class, null);
        assertEquals("player02", text(login, USER));
        // The arrow is looked up inside the account input, since each GameInputView holds its own
        // arrow.
        View arrow = login.findViewById(USER).findViewById(R.id.widget_game_input_arrow);
        click(arrow);
        PopupWindow popup = openedPopup();
        ViewGroup rows = popup.getContentView().findViewById(R.id.login_popup_user_content);
        // The popup has one row per saved account.
        assertEquals(2, rows.getChildCount());
        assertEquals("最近登录：" + ScriptInfoManager.getInstance().getScriptInfo().getAppName(),
                ((TextView) rows.findViewWithTag(NAME).findViewById(R.id.login_pop_recent_login)).getText().toString());

        // Picking a row closes the popup and fills both fields, the password with the saved-token
        // text.
        click(rows.findViewWithTag(NAME).findViewById(R.id.login_pop_main));
        assertFalse(popup.isShowing());
        assertEquals(NAME, text(login, USER));
        assertEquals(TOKEN_TEXT, text(login, PWD));

        click(arrow);
        // Called only for its check that a popup is showing again; rows still refers to the
        // content fetched from the first popup.
        openedPopup();
        click(rows.findViewWithTag(NAME).findViewById(R.id.login_pop_btn_delete));
        // Delete alone only opens a confirmation; the account stays saved until the dialog's
        // positive button is tapped.
        assertNotNull(UserSession.findUserInfo(NAME));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_pos));
        assertNull(UserSession.findUserInfo(NAME));
        assertEquals(1, rows.getChildCount());
        // With one account left, the arrow stays visible.
        assertEquals(View.VISIBLE, arrow.getVisibility());
    }

    @Test
    public void everyLoginEntryReachesTheLoginScreen() throws Exception {
        GPRegisterActivity host = build(GPRegisterActivity.class, null);
        // A null callback must still open the login screen.
        UserManager.getInstance().login(host, null);
        nextStarted(host, LoginBaseActivity.class);
        DialogManager.showLoginDialog(host);
        // The login dialog's positive button must open the same login screen.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_pos));
        nextStarted(host, LoginBaseActivity.class);
        // A page's "not logged in" tap takes the login_single_instance route.
        host.onStateAction(5);
        // That route opens PhoneLoginActivity, which the manifest must declare with singleInstance
        // launch mode.
        Intent single = nextStarted(host, PhoneLoginActivity.class);
        ActivityInfo info = host.getPackageManager().getActivityInfo(single.getComponent(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_INSTANCE, info.launchMode);
        // The single-instance screen must build and contain the login button.
        assertNotNull(build(PhoneLoginActivity.class, single).findViewById(R.id.activity_login_btn_login));
    }

    @Test
    public void resetPasswordBySmsThenLogout() {
        StubServer.addAccount(NAME, PASSWORD, PHONE);
        assertTrue(signIn(NAME, PASSWORD));
        // Type 2 switches the shared phone screen to its forget-password mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneRegister_ForgetPassword_Activity.class)
                .putExtra("PHONE_REGISTER_FORGET_PASSWORD_TYPE", 2);
        PhoneRegister_ForgetPassword_Activity phone = build(PhoneRegister_ForgetPassword_Activity.class, intent);
        type(phone, R.id.activity_phone_register_phone_num, PHONE);
        final TextView getCode = rightText(phone);
        click(getCode);
        // the code is sent once the screen has the answer (its countdown runs), not when the server has it
        assertTrue(waitFor(() -> !getCode.isEnabled(), 15000));
        type(phone, R.id.activity_phone_register_verified_code, StubServer.smsCodeFor(PHONE));
        click(phone.findViewById(R.id.activity_phone_register_btn_next));
        Intent next = nextStarted(phone, SetPasswordActivity.class);
        // The mode is passed on to SetPasswordActivity as SET_PASSWORD_TYPE 2.
        assertEquals(2, next.getIntExtra("SET_PASSWORD_TYPE", 0));
        // In this mode the phone screen finishes after starting the next one.
        assertTrue(phone.isFinishing());

        final SetPasswordActivity set = build(SetPasswordActivity.class, next);
        type(set, R.id.activity_set_password_password, NEW_PASSWORD);
        type(set, R.id.activity_set_password_password_again, NEW_PASSWORD);
        click(set.findViewById(R.id.activity_set_password_submit));
        assertTrue(waitFor(set::isFinishing, 15000));
        // Setting a new password this way must log the session out.
        assertFalse(UserSession.isLoggedIn());
        // The new password must now be accepted by the stub.
        assertTrue(signIn(NAME, NEW_PASSWORD));
    }

    @Test
    public void changePasswordThenLogout() {
        StubServer.addAccount(NAME, PASSWORD, "");
        assertTrue(signIn(NAME, PASSWORD));
        final ModifyPasswordActivity modify = build(ModifyPasswordActivity.class, null);
        fillModify(modify, PASSWORD);
        assertTrue(waitFor(modify::isFinishing, 15000));
        assertFalse(UserSession.isLoggedIn());
        // The saved token is cleared along with the session, so a later login cannot use it.
        assertEquals("", UserSession.findUserInfo(NAME).token);
        // The stub must refuse the old password and accept the new one.
        assertFalse(signIn(NAME, PASSWORD));
        assertTrue(signIn(NAME, NEW_PASSWORD));
    }

    // ---------------------------------------------------------------- helpers

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist and accept clicks.
        return (intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent)).setup().get();
    }

    /** A tap; then the main looper runs what the tap posted (butterknife re-enables clicks so). */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fields are GameInputView wrappers, so text is set through the wrapper's setText.
     */
    private static void type(Activity activity, int inputId, String text) {
        ((GameInputView) activity.findViewById(inputId)).setText(text);
    }

    private static String text(Activity activity, int inputId) {
        return ((GameInputView) activity.findViewById(inputId)).getText();
    }

    /**
     * The get-code button is the right-hand text view inside the verification-code input.
     */
    private static TextView rightText(Activity phone) {
        return phone.findViewById(R.id.activity_phone_register_verified_code).findViewById(R.id.widget_game_input_right_text);
    }

    /**
     * Fills the account, then PASSWORD in both password fields, and submits with one tap.
     */
    private static void fillGpRegister(Activity gp, String name) {
        type(gp, R.id.activity_gp_register_user_id, name);
        type(gp, R.id.activity_gp_register_password, PASSWORD);
        type(gp, R.id.activity_gp_register_password_again, PASSWORD);
        click(gp.findViewById(R.id.activity_gp_register_btn_register));
    }

    /**
     * Only the old password varies between callers; both new-password fields get NEW_PASSWORD.
     */
    private static void fillModify(Activity modify, String oldPassword) {
        type(modify, R.id.activity_modify_password_old_password, oldPassword);
        type(modify, R.id.activity_modify_password_new_password, NEW_PASSWORD);
        type(modify, R.id.activity_modify_password_new_password_again, NEW_PASSWORD);
        click(modify.findViewById(R.id.activity_modify_password_btn_done));
    }

    /**
     * getNextStartedActivity removes each intent it returns, so successive calls see successive
     * starts. The class-name check fails the test with the name of an unexpected screen.
     */
    private static Intent nextStarted(final Activity activity, Class<?> expected) {
        final Intent[] next = new Intent[1];
        assertTrue("nothing started from " + activity.getClass().getSimpleName(),
                waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 15000));
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static PopupWindow openedPopup() {
        // Runs the main looper for 100 ms so that a popup posted by the tap is showing before it
        // is looked up.
        idle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        return popup;
    }

    /** Signs in as the app's account requests do (set-up for the screens under test). */
    private static boolean signIn(String name, String password) {
        // 0 means no answer yet, 1 success and -1 an error code.
        final int[] result = {0};
        LoginRequests.loginWithPassword(name, password, new LoginRequests.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                result[0] = 1;
            }

            @Override
            public void onLoginError(int errorCode) {
                result[0] = -1;
            }
        });
        // On a time-out, result stays 0 and signIn returns false, the same as a refusal.
        waitFor(() -> result[0] != 0, 15000);
        return result[0] == 1;
    }
}
