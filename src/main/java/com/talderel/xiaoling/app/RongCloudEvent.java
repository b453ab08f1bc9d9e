package com.talderel.xiaoling.app;

import android.content.Context;

import com.talderel.xiaoling.module.RongModule;

import io.rong.imkit.RongIM;

/**
 * 融云事件: hooks the app into the IM kit. init makes RongModule the location provider, so the
 * chat's "send location" opens the app's place picker.
 */
public class RongCloudEvent {

	private static RongCloudEvent mInstance;

	private Context mContext;

	private RongCloudEvent(Context context) {
		mContext = context.getApplicationContext();
	}

	public static void init(Context context) {
		// Made again on each init so the provider is set up with the context of this start.
		mInstance = new RongCloudEvent(context);
		mInstance.setLocationProvider();
	}

	/** Null before init. */
	public static RongCloudEvent getInstance() {
		return mInstance;
	}

	/**
	 * Called once connected: the providers of the connected session are (re)attached, in case the
	 * kit was set up again since init.
	 */
	public void setOtherListener() {
		setLocationProvider();
	}

	private void setLocationProvider() {
		RongIM.setLocationProvider(RongModule.getInstance(mContext));
	}
}
