package com.talderel.xiaoling.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.baidu.mapapi.SDKInitializer;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口: notes whether the build is debuggable (ApiUrl picks the test hosts then) and starts
 * the image loader, the push SDK and the map SDK.
 */
public class XiaoLingApplication extends Application {

	public static boolean mDebuggable;

	@Override
	public void onCreate() {
		super.onCreate();
		mDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		PushManager.getInstance().initialize(this);
		SDKInitializer.initialize(getApplicationContext());
	}
}
