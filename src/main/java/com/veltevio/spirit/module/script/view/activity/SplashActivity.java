/*
 * Splash screen that waits for a remote config sync, then shows either a splash ad or a default
 * view and moves to MainActivity after a timed delay. When the sync callback fires, pickSplashAd
 * sets hasAd, delayMillis and splashTimeout, findViews fills the view fields, and showSplash reads
 * both and posts the delayed message that the handler turns into jumpToMain. Tapping the ad leaves
 * for MainActivity at once and then opens the ad's target: either its URL directly, or a banner
 * fetched by id, with a retry dialog on network failure. When click control is 2, a click check
 * runs before the target opens. Within this class, jumpToMain is the only caller of finish, and it
 * returns early once the activity is finishing.
 */
package com.veltevio.spirit.module.script.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.veltevio.spirit.R;
import com.veltevio.spirit.adclick.ClickCheckCallback;
import com.veltevio.spirit.adclick.ClickCheckPresenter;
import com.veltevio.spirit.adclick.ClickCheckRequest;
import com.veltevio.spirit.adclick.ClickCheckResult;
import com.veltevio.spirit.ia.SplashAdManager;
import com.veltevio.spirit.api.BannerApi;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.base.AppInitializer;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.base.SimpleCallback;
import com.veltevio.spirit.contract.SplashContract;
import com.veltevio.spirit.dialog.ConfirmDialog;
import com.veltevio.spirit.dialog.ConfirmDialog.ConfirmDialogListener;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.main.SplashPresenter;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.spirit.net.NetCallbackAdapter;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.net.PlatformManager;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.taskutil.BannerClickHandler;
import com.veltevio.spirit.view.titlebar.CircleImageView;
import com.veltevio.user.model.UserSession;

public class SplashActivity extends LoadingActivity implements View.OnClickListener, SplashContract.View {
	/**
	 * Splash duration in milliseconds chosen by pickSplashAd, and 0 again after finish. Because it
	 * is static, it can be read without an instance and is shared by every SplashActivity.
	 */
	public static long splashTimeout;

	private CircleImageView splashImage;
	private SplashAdManager.SplashAd splashAd;
	private View topLayout;
	private View adView;
	private View skipButton;
	/**
	 * Set only by pickSplashAd; it selects the ad branch in showSplash.
	 */
	private boolean hasAd = false;
	private SplashContract.Presenter mPresenter;
	/**
	 * This is the duration used when there is no ad. Without an ad it stays at this value, because
	 * pickSplashAd changes it only in the ad branch.
	 */
	private long delayMillis = 3000;

	// Message 1 ends the splash and opens the main screen.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any other what value goes only to the base class and is otherwise ignored.
			if (msg.what == 1) {
				Logger.log("SplashActivity", "HANDLER_FINISH_SPLASH");
				jumpToMain();
			}
		}
	};

	/**
	 * The splash is shown only from the sync callback, so no views are looked up and no timer is
	 * posted until that callback runs. scheduleCleanup does not wait for the sync and runs as soon
	 * as onCreate does.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_splash);
		mPresenter = new SplashPresenter(this);
		mPresenter.start();
		PreferenceUtils.putBoolean("IS_SPIRIT_FORBIDDEN", false);
		Logger.log("SplashActivity","beginRequest");
		ScriptConfigManager.getInstance().syncRemoteConfig(AppContext.getContext(),
				new SimpleCallback(){
					@Override
					public void onDone() {
						Logger.log("SplashActivity","onRequestFinish");
						// The order matters: pickSplashAd sets hasAd and delayMillis, and
						// findViews sets the view fields, and showSplash reads all of them.
						pickSplashAd();
						findViews();
						showSplash();
					}
				});
		AppInitializer.scheduleCleanup();
	}

	private void pickSplashAd() {
		splashAd = SplashAdManager.pickSplash();
		Logger.log("SplashActivity", "mSplashAd is " + splashAd);
		if (splashAd == null) {
			hasAd = false;
		} else {
			hasAd = true;
			// The ad's show time is clamped to at least 3 seconds and then converted to
			// milliseconds. For example, a show time of 5 gives 5000, and a show time of 1 becomes
			// 3 and so gives 3000.
			delayMillis = splashAd.ad.getShowSeconds() >= 3 ? splashAd.ad.getShowSeconds() : 3;
			delayMillis *= 1000;
		}
		// The chosen duration is published through the static field whether or not an ad was
		// picked.
		splashTimeout = delayMillis;
	}

	private void findViews() {
		adView = findViewById(R.id.splash_ad_view);
		skipButton = findViewById(R.id.gp_game_splash_btn_skip);
		splashImage = findViewById(R.id.gp_game_splash_iv_splash);
		topLayout = findViewById(R.id.gp_game_splash_rl_top);
	}

	private void showSplash() {
		if (skipButton != null) {
			skipButton.setOnClickListener(this);
		}
		if (hasAd) {
			Logger.log("SplashActivity", "show ad view ");
			adView.setVisibility(View.VISIBLE);
			Logger.log("SplashActivity", "mSplashAd.mLocalPicPath = " + splashAd.localPath);
			splashImage.setImage(splashAd.localPath);
			findViewById(R.id.notRootTextView).setVisibility(View.GONE);
			// A getShowSkip value of 0 hides the skip button; any other value shows it.
			if (splashAd.ad.getShowSkip() == 0) {
				skipButton.setVisibility(View.GONE);
			} else {
				skipButton.setVisibility(View.VISIBLE);
			}
			splashImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.log("SplashActivity", "on click AD Image");
					// The pending timer is cancelled and the activity leaves for MainActivity
					// before the ad target opens. So the target is started from an activity that
					// is already finishing, and the later jumpToMain calls in the fetch path
					// return early.
					if (handler != null) {
						handler.removeMessages(1);
					}
					jumpToMain();

					// With click control 2, the tap is first sent as a type 1 click check carrying
					// the platform, banner and user ids, and the target opens for any result code
					// except CODE_BLOCKED. With any other control value, the target opens at once.
					if (splashAd.ad.getAdClickControl() == 2) {
						ClickCheckRequest request = new ClickCheckRequest();
						ClickCheckPresenter presenter = new ClickCheckPresenter();
						presenter.send(
								request.setType(1)
										.setPlatformId(PlatformManager.getInstance().getPlatformInfo().getId())
										.setBannerId(splashAd.ad.getBannerId())
										.setUserName(UserSession.getInstance().getUserName())
										.setUin(UserSession.getInstance().getUin())
										.setUinText("" + UserSession.getInstance().getUin()),
								new ClickCheckCallback() {
									@Override
									public void onResult(ClickCheckResult result) {
										if (result.getCode() != ClickCheckResult.CODE_BLOCKED) {
											openAdTarget();
										}
									}
								});
					} else {
						Logger.log("SplashActivity", "getAdClickControl() 不是2");
						openAdTarget();
					}
				}
			});
		} else {
			Logger.log("SplashActivity", "show default view");
			adView.setVisibility(View.GONE);
		}
		// This message is posted in both branches. Skip and the ad tap remove it, and if it fires
		// after the activity is finishing, jumpToMain returns early.
		handler.sendEmptyMessageDelayed(1, delayMillis);
	}

	private void openAdTarget() {
		// The banner is fetched by id only when the id is non-negative and the ad has no URL.
		// Otherwise the URL opens in a web page titled with the ad title, or with a fixed default
		// title when that title is empty.
		if (splashAd.ad.getBannerId() >= 0 && TextUtils.isEmpty(splashAd.ad.getUrl())) {
			Logger.log("SplashActivity", "url 为空，BannerID is"
					+ splashAd.ad.getBannerId());
			fetchAdAndOpen();
		} else {
			Logger.log("SplashActivity", "url is " + splashAd.ad.getUrl());
			ViewJumpManager.openWebPage(this,
					TextUtils.isEmpty(splashAd.ad.getTitle()) ? "推广"
							: splashAd.ad.getTitle(), splashAd.ad.getUrl());
		}
	}

	private void jumpToMain() {
		if (isFinishing()) return; // already opened by the ad tap; the banner fetch and retry end here
		handler.removeMessages(1);
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		Logger.log("SplashActivity", "jump to mainActivity");
		this.finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	private void fetchAdAndOpen() {
		// Posting to the handler runs the loading dialog and the request on the handler's thread,
		// whether fetchAdAndOpen was called from the tap path or from the retry dialog.
		handler.post(new Runnable() {
			@Override
			public void run() {
				showLoadingDialog();
				BannerApi.requestBanner(splashAd.ad.getBannerId(), new NetCallbackAdapter() {
					@Override
					public void onSuccess(NetResult result) {
						dismissLoadingDialog();
						final BannerProto.BannerResponse banner = (BannerProto.BannerResponse) result.data;
						// Only a result of 0 with a banner goes on; any other response just
						// dismisses the loading dialog, and the flow stops there.
						if (banner.getResult() == 0 && banner.getBanner() != null) {
							// jumpToMain returns early here, because the ad tap finished the
							// activity before the fetch began. The banner click is posted so that
							// it runs after this callback returns.
							jumpToMain();
							handler.post(new Runnable() {
								@Override
								public void run() {
									BannerClickHandler.handleBannerClick(
											SplashActivity.this, banner.getBanner());
								}
							});
						}
					}

					@Override
					public void onFailure(NetResult result) {
						dismissLoadingDialog();

						// A failed request offers a retry dialog instead of ending the flow.
						handler.post(new Runnable() {
							@Override
							public void run() {
								showRetryDialog();
							}
						});
					}

					@Override
					public void onResultCode(final int rc, final int errorCode) {

					}
				});
			}
		});
	}

	private void showRetryDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showDialog(getResources().getString(R.string.tips),
						getResources()
								.getString(R.string.connect_request_failed),
						getResources().getString(R.string.connect_request_retry),
						getResources().getString(R.string.cancel),
						new ConfirmDialogListener() {
							@Override
							public void onConfirm(Dialog dialog, Context context) {
								dialog.dismiss();

								// Confirm posts fetchAdAndOpen again, so retries can repeat until
								// a request succeeds or the user cancels.
								handler.post(new Runnable() {
									@Override
									public void run() {
										fetchAdAndOpen();
									}
								});
							}

							@Override
							public void onCancel(Dialog dialog, Context context) {
								dialog.dismiss();

								// The activity is already finishing on this path, so jumpToMain
								// returns at once and cancel in effect just closes the dialog.
								jumpToMain();
							}
						});
			}
		});
	}

	private void showDialog(String title, String message, String confirmText,
			String cancelText, ConfirmDialogListener confirmDialogListener) {
		ConfirmDialog confirmDialog = new ConfirmDialog();
		// An empty title hides the title, and an empty cancel text gives a single-button dialog;
		// TextUtils.isEmpty treats null as empty. The retry dialog passes both texts, so it shows
		// a title and two buttons.
		if (TextUtils.isEmpty(title))
			confirmDialog.setShowTitle(false);
		else {
			confirmDialog.setShowTitle(true);
			confirmDialog.setTitle(title);
		}
		if (TextUtils.isEmpty(cancelText))
			confirmDialog.setSingleButton(true);
		else {
			confirmDialog.setSingleButton(false);
			confirmDialog.setCancelText(cancelText);
		}
		confirmDialog.setConfirmText(confirmText);
		confirmDialog.setMessage(message);
		confirmDialog.setListener(confirmDialogListener);
		DialogManager.showConfirmDialog(this, confirmDialog);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void finish() {
		super.finish();
		// The static duration is reset after every finish, so it reads 0 once this splash has
		// ended.
		splashTimeout = 0;
	}

	@Override
	public void onClick(View v) {
		// Only the skip button is given this listener, in showSplash, so other ids never reach
		// this branch.
		if (v.getId() == R.id.gp_game_splash_btn_skip) {
			Logger.log("SplashActivity", "on Click btn skip");
			handler.removeMessages(1);
			jumpToMain();
		}
	}

	// Swallows every key event, back included, while the splash is shown.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return true;
	}
}
