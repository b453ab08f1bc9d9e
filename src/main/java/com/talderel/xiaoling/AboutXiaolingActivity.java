/*
 * Shows the app's name and installed version under a title bar whose back button closes the
 * screen.
 */
package com.talderel.xiaoling;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.talderel.xiaoling.view.TitleBar;

/**
 * 关于小令: the app's name and version.
 */
public class AboutXiaolingActivity extends BaseActivity implements TitleBar.OnBackBtnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_xiaoling);

		TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar1);
		titleBar.setTitle(R.string.title_activity_about);
		// This routes the title bar's back tap to onBackBtnClickListener below, which finishes the
		// activity.
		titleBar.setBackBtnClickListener(this);

		((TextView) findViewById(R.id.tv_about_app_name)).setText(R.string.app_name);
		// If the package lookup fails, the version stays "" and the version line shows the format
		// string with an empty value.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_about_version)).setText(getString(R.string.about_version, versionName));
	}

	@Override
	public void onBackBtnClickListener() {
		finish();
	}
}
