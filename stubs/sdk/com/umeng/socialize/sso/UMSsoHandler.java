// Stand-in for Umeng social (com.umeng.socialize.sso.UMSsoHandler): holds one platform's app keys.
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {

	private final SHARE_MEDIA mPlatform;
	private final int mRequestCode;
	private final String mAppId;
	private final String mAppKey;

	protected UMSsoHandler(SHARE_MEDIA platform, int requestCode, String appId, String appKey) {
		mPlatform = platform;
		mRequestCode = requestCode;
		mAppId = appId;
		mAppKey = appKey;
	}

	public SHARE_MEDIA getPlatform() {
		return mPlatform;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	/** No platform app is started by the stand-in, so there is nothing to finish. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.d("UMSsoHandler", mPlatform + " authorizeCallBack " + requestCode + "/" + resultCode);
	}
}
