/*
 * Collects feedback text and an optional contact from two inputs and sends them through
 * FeedbackService when the title bar's right text is tapped. submitFeedback rejects blank content,
 * shows a non-cancelable sending dialog and hands off to sendFeedback. That method joins the app
 * label, script name, channel name and content into one string and classifies the contact. Each
 * outcome closes the dialog: a false return or a failure callback shows a no-network toast, and a
 * success callback reads the server's result code.
 */
package com.veltevio.spirit.module.setting.view.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.veltevio.spirit.R;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.service.FeedbackService;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.util.AccountValidator;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.spirit.helper.ActivityHelper;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.spirit.view.titlebar.TitleBar;

public class FeedbackActivity extends LoadingActivity implements View.OnClickListener {
    private EditText contentInput;
    private EditText contactInput;
    /**
     * Created in submitFeedback before any request starts, and dismissed by both showNoNetwork and
     * handleFeedbackResult, so every send path closes it.
     */
    private Dialog sendingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        contentInput = findViewById(R.id.feedback_content);
        contactInput = findViewById(R.id.feedback_contact_way);
    }

    private void initTitleBar() {
        TitleBar titleBar = findViewById(R.id.feedback_title_bar);
        if (titleBar != null) {
            titleBar.setTitle(R.string.setting_feedback);
            titleBar.setLeftImage(R.drawable.common_icon_title_bar_back, this);
            titleBar.setRightTextWithClick(R.string.common_submit, this);
        }
    }

    @Override
    public void onClick(View view) {
        // The ids are those of the views the title bar wires to this listener in initTitleBar: the
        // back image closes the screen after hiding the keyboard, and the right text submits.
        switch (view.getId()) {
            case R.id.left_img:
                ActivityHelper.hideKeyboard(this);
                finish();
                break;
            case R.id.right_text:
                submitFeedback();
                break;
            default:
                break;
        }
    }

    /**
     * Content is trimmed first, so whitespace-only input counts as empty and only shows a toast,
     * with no dialog and no request.
     */
    private void submitFeedback() {
        String content = contentInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.show(R.string.feedback_content_null_tips);
            return;
        }

        sendingDialog = DialogManager.showLoadingDialog(this, false, getString(R.string.common_sending), null);
        sendFeedback(content);
    }

    private void sendFeedback(String content) {
        String contactMethod = contactInput.getText().toString().trim();
        // Contact type codes: 0 when nothing matches, including an empty contact, 1 for QQ, 2 for
        // phone and 3 for email; the checks run in this order, so the first validator that accepts
        // the string decides the code.
        int type = 0;
        if (AccountValidator.isQq(contactMethod)) {
            type = 1;
        } else if (AccountValidator.isPhone(contactMethod)) {
            type = 2;
        } else if (AccountValidator.isEmail(contactMethod)) {
            type = 3;
        }

        // Fallback label kept when the package lookup throws.
        String appName = "示例应用";
        try {
            appName = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.loadLabel(getPackageManager()).toString();
        } catch (Exception e) {
            Logger.log("FeedbackActivity", "");
        }

        String scriptName = "";
        String channelName = "";
        // Without script info, the script and channel parts stay empty strings.
        ProductMessage.ScriptInfo scriptInfo = ScriptInfoManager.getInstance().getScriptInfo();
        if (scriptInfo != null) {
            scriptName = scriptInfo.getScriptName();
            channelName = scriptInfo.getChannel().getName();
        }

        /**【应用名字 + 脚本名字 + 渠道名字 + 反馈内容】**/
        String feedbackContent = String.format("%s,%s,%s,%s", appName, scriptName, channelName, content);
        // With app "A", script "S", channel "C" and content "hi", the logged and sent string is
        // "A,S,C,hi".
        Logger.log("FeedbackActivity", "feedback content is " + feedbackContent);

        // A false return means the request did not go out, and the same no-network path as
        // onFailure runs; otherwise the callbacks report the result later.
        boolean isConnection = FeedbackService.submit(Protocol.XXFeedBackType.XXFeedBackTypeNone, feedbackContent, contactMethod, type, getPackageName(), null, new FeedbackCallback() {
            @Override
            public void onProgress(int progress, int max) {

            }

            @Override
            public void onSuccess(NetResult result) {
                handleFeedbackResult(result);
            }

            @Override
            public void onFailure(NetResult result) {
                showNoNetwork();
            }
        });
        Logger.log("FeedbackActivity", "isConnect " + isConnection);
        if (!isConnection) {
            showNoNetwork();
        }
    }

    private void showNoNetwork() {
        sendingDialog.dismiss();
        ToastUtils.show(getString(R.string.common_no_net));
    }

    private void handleFeedbackResult(NetResult result) {
        sendingDialog.dismiss();
        // The payload is cast to ConfigResponse, and a result code of 0 means accepted: the screen
        // closes; any other code keeps it open with the input intact.
        Protocol.ConfigResponse response = (Protocol.ConfigResponse) result.data;
        if (response.getResult() == 0) { //success
            ToastUtils.show(getString(R.string.feedback_success));
            finish();
        } else {
            ToastUtils.show(getString(R.string.feedback_failed));
        }
    }

}
