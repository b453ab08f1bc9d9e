package com.talderel.xiaoling;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's Activity screens: reports each page's resume and pause to Umeng analytics.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
