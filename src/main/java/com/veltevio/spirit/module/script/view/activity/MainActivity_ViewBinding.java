/*
 * Wires MainActivity's layout to its fields and click handlers, and later undoes that wiring. The
 * constructor looks up each view by id inside the given source view, checks it against the field's
 * declared type and stores it on the target. Eight of those views also get a click listener that
 * calls the matching target method, and this object keeps those eight in its own fields so unbind
 * can detach the listeners later. Views without a listener are stored only on the target. unbind
 * may run at most once; afterwards the target holds no view references and the eight listeners are
 * gone.
 */
package com.veltevio.spirit.module.script.view.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;
import com.veltevio.spirit.avatar.AvatarView;
import com.veltevio.spirit.scroll.ObservableScrollView;
import com.veltevio.spirit.widget.FlowLayout;
import com.veltevio.spirit.view.titlebar.StateLayout;
import com.veltevio.spirit.widget.TitleView;

public class MainActivity_ViewBinding implements Unbinder {
	/**
	 * The activity being bound; set to null by unbind, which is how a second unbind call is
	 * detected.
	 */
	private MainActivity target;

	/**
	 * Each of these eight fields keeps a view that received a click listener so unbind can remove
	 * that listener; they are written only in the constructor and read only in unbind.
	 */
	private View viewSetting;

	private View viewActivationCode;

	private View viewAuthorQq;

	private View viewMakeMoney;

	private View viewAuthorQqGroup;

	private View viewGetMoreTime;

	private View viewUsageGuideline;

	private View viewStartScript;

	/**
	 * Every lookup runs eagerly here: if an id is absent from source, findRequiredView throws
	 * IllegalStateException with the description string in its message. A layout missing any one
	 * of these views therefore fails at bind time, not on first use. source must be a view whose
	 * hierarchy contains all of these ids.
	 */
	public MainActivity_ViewBinding(final MainActivity target, View source) {
		this.target = target;

		View view;
		// A view that both fills a field and gets a handler is fetched once as a plain View and
		// then cast with castView, which throws IllegalStateException if it is not the field's
		// type. The uncast reference is what the listener is attached to and what unbind later
		// clears.
		view = Utils.findRequiredView(source, R.id.main_button_setting, "field 'mMainButtonSetting' and method 'onClickSettingButton'");
		target.mMainButtonSetting = Utils.castView(view, R.id.main_button_setting, "field 'mMainButtonSetting'", ImageView.class);
		viewSetting = view;
		// DebouncingOnClickListener suppresses a second click that lands before the first has been
		// handled, so a quick double tap calls onClickSettingButton once. The anonymous listener
		// captures the constructor's target parameter, not the field, so nulling this.target alone
		// would not release the activity; unbind must also remove the listener.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onClickSettingButton();
			}
		});
		// findRequiredViewAsType finds and casts in one call. It is used for views that get no
		// listener, so no reference is kept here for unbind.
		target.mMainTextTitle = Utils.findRequiredViewAsType(source, R.id.main_text_title, "field 'mMainTextTitle'", TextView.class);
		view = Utils.findRequiredView(source, R.id.main_button_activation_code, "field 'mMainButtonActivationCode' and method 'onClickActivationCodeButton'");
		target.mMainButtonActivationCode = Utils.castView(view, R.id.main_button_activation_code, "field 'mMainButtonActivationCode'", TextView.class);
		viewActivationCode = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onClickActivationCodeButton();
			}
		});
		// Plain findRequiredView returns a View with no type check, so the field receiving it can
		// only be typed View or a supertype.
		target.mMainViewUpperBackground = Utils.findRequiredView(source, R.id.main_view_upper_background, "field 'mMainViewUpperBackground'");
		target.mMainImageAvatar = Utils.findRequiredViewAsType(source, R.id.main_image_avatar, "field 'mMainImageAvatar'", AvatarView.class);
		target.mMainTextAuthorName = Utils.findRequiredViewAsType(source, R.id.main_text_author_name, "field 'mMainTextAuthorName'", TextView.class);
		target.mMainTextAuthorDescription = Utils.findRequiredViewAsType(source, R.id.main_text_author_description, "field 'mMainTextAuthorDescription'", TextView.class);
		view = Utils.findRequiredView(source, R.id.main_text_author_qq, "field 'mMainTextAuthorQq' and method 'onClickQQ'");
		target.mMainTextAuthorQq = Utils.castView(view, R.id.main_text_author_qq, "field 'mMainTextAuthorQq'", TextView.class);
		viewAuthorQq = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onClickQQ();
			}
		});
		view = Utils.findRequiredView(source, R.id.main_text_make_money, "field 'mMainTextMakeMoney' and method 'onClickMakeMoney'");
		target.mMainTextMakeMoney = Utils.castView(view, R.id.main_text_make_money, "field 'mMainTextMakeMoney'", TextView.class);
		viewMakeMoney = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onClickMakeMoney();
			}
		});
		target.mMainDividerMiddle = Utils.findRequiredView(source, R.id.main_divider_middle, "field 'mMainDividerMiddle'");
		view = Utils.findRequiredView(source, R.id.main_text_author_qq_group, "field 'mMainTextAuthorQqGroup' and method 'onClickQQGroup'");
		target.mMainTextAuthorQqGroup = Utils.castView(view, R.id.main_text_author_qq_group, "field 'mMainTextAuthorQqGroup'", TextView.class);
		viewAuthorQqGroup = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onClickQQGroup();
			}
		});
		target.mMainDividerBelowCardView = Utils.findRequiredView(source, R.id.main_divider_below_card_view, "field 'mMainDividerBelowCardView'");
		target.mView = Utils.findRequiredView(source, R.id.view, "field 'mView'");
		target.mMainTextRemainTime = Utils.findRequiredViewAsType(source, R.id.main_text_remain_time, "field 'mMainTextRemainTime'", TextView.class);
		target.mMainTextScriptVersion = Utils.findRequiredViewAsType(source, R.id.main_text_script_version, "field 'mMainTextScriptVersion'", TextView.class);
		view = Utils.findRequiredView(source, R.id.main_button_get_more_time, "field 'mMainButtonGetMoreTime' and method 'onClickGetMoreTime'");
		target.mMainButtonGetMoreTime = Utils.castView(view, R.id.main_button_get_more_time, "field 'mMainButtonGetMoreTime'", TextView.class);
		viewGetMoreTime = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onClickGetMoreTime();
			}
		});
		view = Utils.findRequiredView(source, R.id.main_text_script_usage_guideline, "field 'mMainTextScriptUsageGuideline' and method 'onClickUsage'");
		target.mMainTextScriptUsageGuideline = Utils.castView(view, R.id.main_text_script_usage_guideline, "field 'mMainTextScriptUsageGuideline'", TextView.class);
		viewUsageGuideline = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onClickUsage();
			}
		});
		target.mMainTextUpdateTitle = Utils.findRequiredViewAsType(source, R.id.main_text_update_title, "field 'mMainTextUpdateTitle'", TitleView.class);
		target.mMainTextScriptDescriptionTitle = Utils.findRequiredViewAsType(source, R.id.main_text_script_description_title, "field 'mMainTextScriptDescriptionTitle'", TitleView.class);
		target.mMainTextScreenResolutionRatioTitle = Utils.findRequiredViewAsType(source, R.id.main_text_screen_resolution_ratio_title, "field 'mMainTextScreenResolutionRatioTitle'", TitleView.class);
		target.mMainTextScriptName = Utils.findRequiredViewAsType(source, R.id.main_text_script_name, "field 'mMainTextScriptName'", TextView.class);
		target.mMainTextUpdateTime = Utils.findRequiredViewAsType(source, R.id.main_text_update_time, "field 'mMainTextUpdateTime'", TextView.class);
		target.mMainTextScreenResolutionRatioFitDevice = Utils.findRequiredViewAsType(source, R.id.main_text_screen_resolution_ratio_fit_device, "field 'mMainTextScreenResolutionRatioFitDevice'", TextView.class);
		target.mMainTextUpdateContent = Utils.findRequiredViewAsType(source, R.id.main_text_update_content, "field 'mMainTextUpdateContent'", TextView.class);
		target.mMainTextScriptDescription = Utils.findRequiredViewAsType(source, R.id.main_text_script_description, "field 'mMainTextScriptDescription'", TextView.class);
		target.mMainLayoutScreenResolutionRatioList = Utils.findRequiredViewAsType(source, R.id.main_layout_screen_resolution_ratio_list, "field 'mMainLayoutScreenResolutionRatioList'", FlowLayout.class);
		target.mMainScrollView = Utils.findRequiredViewAsType(source, R.id.main_scroll_view, "field 'mMainScrollView'", ObservableScrollView.class);
		view = Utils.findRequiredView(source, R.id.main_button_start_script, "field 'mMainButtonStartScript' and method 'onClickStartScriptButton'");
		target.mMainButtonStartScript = Utils.castView(view, R.id.main_button_start_script, "field 'mMainButtonStartScript'", TextView.class);
		viewStartScript = view;
		// Same pattern as the other buttons: onClickStartScriptButton runs only when the view is
		// clicked, never during binding.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onClickStartScriptButton();
			}
		});
		target.mMainStateLayout = Utils.findRequiredViewAsType(source, R.id.main_state_layout, "field 'mMainStateLayout'", StateLayout.class);
		target.mMainMakeMoneyRedDot = Utils.findRequiredViewAsType(source, R.id.main_make_money_red_dot, "field 'mMainMakeMoneyRedDot'", ImageView.class);
	}

	@Override
	public void unbind() {
		// The target is copied to a local before the field is cleared, so the rest of the method
		// still works on it while any later unbind call finds null and throws.
		MainActivity target = this.target;
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		// Every view field the constructor set is cleared, including those without listeners, so
		// the activity stops referencing the layout's views after unbind.
		target.mMainButtonSetting = null;
		target.mMainTextTitle = null;
		target.mMainButtonActivationCode = null;
		target.mMainViewUpperBackground = null;
		target.mMainImageAvatar = null;
		target.mMainTextAuthorName = null;
		target.mMainTextAuthorDescription = null;
		target.mMainTextAuthorQq = null;
		target.mMainTextMakeMoney = null;
		target.mMainDividerMiddle = null;
		target.mMainTextAuthorQqGroup = null;
		target.mMainDividerBelowCardView = null;
		target.mView = null;
		target.mMainTextRemainTime = null;
		target.mMainTextScriptVersion = null;
		target.mMainButtonGetMoreTime = null;
		target.mMainTextScriptUsageGuideline = null;
		target.mMainTextUpdateTitle = null;
		target.mMainTextScriptDescriptionTitle = null;
		target.mMainTextScreenResolutionRatioTitle = null;
		target.mMainTextScriptName = null;
		target.mMainTextUpdateTime = null;
		target.mMainTextScreenResolutionRatioFitDevice = null;
		target.mMainTextUpdateContent = null;
		target.mMainTextScriptDescription = null;
		target.mMainLayoutScreenResolutionRatioList = null;
		target.mMainScrollView = null;
		target.mMainButtonStartScript = null;
		target.mMainStateLayout = null;
		target.mMainMakeMoneyRedDot = null;

		// Removing each listener drops its captured reference to the activity, and clearing the
		// field leaves this binding holding no views. Each pair is independent, so their order
		// does not matter.
		viewSetting.setOnClickListener(null);
		viewSetting = null;
		viewActivationCode.setOnClickListener(null);
		viewActivationCode = null;
		viewAuthorQq.setOnClickListener(null);
		viewAuthorQq = null;
		viewMakeMoney.setOnClickListener(null);
		viewMakeMoney = null;
		viewAuthorQqGroup.setOnClickListener(null);
		viewAuthorQqGroup = null;
		viewGetMoreTime.setOnClickListener(null);
		viewGetMoreTime = null;
		viewUsageGuideline.setOnClickListener(null);
		viewUsageGuideline = null;
		viewStartScript.setOnClickListener(null);
		viewStartScript = null;
	}
}
