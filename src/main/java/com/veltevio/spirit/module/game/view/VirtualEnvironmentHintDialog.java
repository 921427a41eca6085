/*
 * A hint dialog telling the user that the game will be redeployed into a sandbox. It shows two
 * messages, each with one highlighted phrase, and two buttons. Either button, a cancel or the back
 * key all end in dismissDialog, which closes the dialog and then calls the config listener's
 * onConfirm. The "do not prompt again" button also stores false under the preference key that
 * FloatWindowService checks. onStart fixes the width at 300 dp and dims the content behind the
 * dialog.
 */
package com.veltevio.spirit.module.game.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.veltevio.spirit.R;
import com.veltevio.spirit.core.FloatWindowService;
import com.veltevio.spirit.window.Dialogs;
import com.veltevio.spirit.dialog.BaseDialog;
import com.veltevio.spirit.util.ScreenUtils;
import com.veltevio.spirit.prefs.PreferenceUtils;

public class VirtualEnvironmentHintDialog extends BaseDialog<Dialogs.DialogConfig> {

	@BindView(R.id.common_dialog_content)
	TextView mContentUpper;
	@BindView(R.id.text_hint_bottom)
	TextView mContentBottom;
	@BindView(R.id.common_dialog_btn_neg)
	TextView mButtonDoNotPromptAgain;
	@BindView(R.id.common_dialog_btn_pos)
	TextView mButtonIKnow;
	Unbinder unbinder;

	public VirtualEnvironmentHintDialog(Context context, Dialogs.DialogConfig config) {
		super(context, config);
		setContentView(R.layout.dialog_virtual_environment_hint);
		unbinder = ButterKnife.bind(this, decorView);

		{
			// The message is built from three pieces so that only the middle phrase carries the
			// color span. SPAN_EXCLUSIVE_EXCLUSIVE over the range 0..length covers exactly that
			// phrase and does not spread to text appended after it.
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
			spannableStringBuilder.append("游戏将在沙盒中重新部署，以");
			SpannableString spannableString = new SpannableString("分身");
			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#04a9ff")), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableStringBuilder.append(spannableString);
			spannableStringBuilder.append("的形式运行，需重新登录游戏。");
			mContentUpper.setText(spannableStringBuilder);
		}

		{
			// Same three-part pattern for the lower hint, kept in its own block so the local names
			// can be reused.
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
			spannableStringBuilder.append("如使用微信/QQ登录游戏，建议先从沙盒中打开");
			SpannableString spannableString = new SpannableString("登录分身版微信/QQ");
			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#04a9ff")), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableStringBuilder.append(spannableString);
			spannableStringBuilder.append("，再去启动游戏。");
			mContentBottom.setText(spannableStringBuilder);
		}

		// 我已知晓
		mButtonIKnow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});

		// 不再提示
		mButtonDoNotPromptAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores false under the key FloatWindowService reads before it shows this dialog,
				// then dismisses.
				PreferenceUtils.putBoolean(FloatWindowService.PREF_NEED_SHOW_VIRTUAL_HINT, false);
				dismissDialog();
			}
		});
	}

	/**
	 * Every way out of the dialog lands here: both buttons, cancel and back. So onConfirm fires
	 * even for a plain dismissal, and a null listener just skips the callback.
	 */
	private void dismissDialog() {
		dialogHelper.dismiss();
		if (config.listener != null) {
			config.listener.onConfirm();
		}
	}

	@Override
	protected void onCancel() {
		dismissDialog();
	}

	@Override
	protected void onBackPressed() {
		dismissDialog();
	}

	@Override
	public void onStart() {
		super.onStart();
		// 300 dp is converted to pixels for the current density, so the dialog keeps the same
		// physical width on every screen. The dim amount of 0.5 only takes effect together with
		// FLAG_DIM_BEHIND.
		windowParams.width = ScreenUtils.dpToPx(getContext(), 300.0F);
		windowParams.dimAmount = 0.5F;
		windowParams.flags += WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
		// Releases the bindings made in the constructor; the generated Unbinder throws if this
		// runs a second time.
		unbinder.unbind();
	}
}
