/*
 * Subclasses SimpleWebViewActivity without changing it: onCreate only delegates, and the NewApi
 * lint warning is suppressed for the class.
 */
package com.veltevio.spirit.module.script.view.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.veltevio.spirit.module.common.view.activity.SimpleWebViewActivity;

@SuppressLint("NewApi")
public class ScriptWebActivity extends SimpleWebViewActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
