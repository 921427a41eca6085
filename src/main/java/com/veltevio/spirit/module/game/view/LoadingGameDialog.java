/*
 * A dialog that plays a looping loading animation while a game is being started. The constructor
 * inflates the layout, binds the animation view and starts its animated background, onStart sizes
 * the window and dims what lies behind it, and onDestroy releases the view binding.
 */
package com.veltevio.spirit.module.game.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.WindowManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.veltevio.spirit.R;
import com.veltevio.spirit.dialog.BaseDialog;
import com.veltevio.spirit.util.ScreenUtils;

public class LoadingGameDialog extends BaseDialog{

	@BindView(R.id.animation_View)
	View mAnimationView;
	Unbinder unbinder;

	public LoadingGameDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_loading_game);

		// Binds against decorView, so it must follow setContentView; the returned Unbinder is kept
		// for onDestroy.
		unbinder = ButterKnife.bind(this,decorView);

		mAnimationView.setBackground( getResources().getDrawable(R.drawable.animation_loading_game));

		// Only an AnimationDrawable can be started, and the check keeps any other drawable type
		// from causing a ClassCastException.
		if(mAnimationView.getBackground() instanceof AnimationDrawable){
			 ((AnimationDrawable) mAnimationView.getBackground()).start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		windowParams.width = ScreenUtils.dpToPx(getContext(),300.0F);
		windowParams.width = ScreenUtils.getScreenWidth();
		windowParams.dimAmount = 0.5F;
		windowParams.flags += WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
		unbinder.unbind();
	}
}
