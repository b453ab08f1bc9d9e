// Stand-in for Umeng social (com.umeng.socialize.controller.UMSocialService): no platform is
// reached. Sign-in completes with an account id made from the platform name and the device's
// ANDROID_ID, user info is built from that id, and a share is recorded (readable through the
// getLastPosted* methods) and reported as sent. Answers come on the main thread.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UMSocialService {

	private static SHARE_MEDIA sLastPlatform;
	private static String sLastContent;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final SocializeEntity mEntity;
	private String mShareContent;
	private UMImage mShareMedia;

	UMSocialService() {
		mEntity = new SocializeEntity();
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	/** The account id on that platform: its name and this device's ANDROID_ID. */
	public static String getAccountId(Context context, SHARE_MEDIA platform) {
		return platform.name().toLowerCase(Locale.US) + "_" + getAndroidId(context);
	}

	private static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId == null ? "0" : androidId;
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		final Bundle value = new Bundle();
		String id = getAccountId(context, platform);
		value.putString("uid", id);
		value.putString("openid", id);
		mHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
		listener.onStart();
		String id = getAccountId(context, platform);
		String androidId = getAndroidId(context);
		String name = (platform == SHARE_MEDIA.WEIXIN ? "微信用户" : platform == SHARE_MEDIA.SINA ? "微博用户" : "QQ用户")
				+ androidId.substring(Math.max(0, androidId.length() - 4));
		String image = "http://sns.invalid/avatar/" + id + ".png";
		boolean male = (id.hashCode() & 1) == 0;
		final Map<String, Object> info = new HashMap<String, Object>();
		info.put("uid", id);
		info.put("openid", id);
		info.put("screen_name", name);
		info.put("nickname", name);
		info.put("profile_image_url", image);
		info.put("headimgurl", image);
		// QQ names the gender, Weibo gives 1/0, WeChat's sex is 1 (male) or 2.
		info.put("gender", platform == SHARE_MEDIA.QQ ? (male ? "男" : "女") : (male ? "1" : "0"));
		info.put("sex", male ? "1" : "2");
		mHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(200, info);
			}
		});
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setShareMedia(UMImage media) {
		mShareMedia = media;
	}

	public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
		sLastPlatform = platform;
		sLastContent = mShareContent;
		if (listener == null) {
			return;
		}
		listener.onStart();
		mHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(platform, 200, mEntity);
			}
		});
	}

	public static SHARE_MEDIA getLastPostedPlatform() {
		return sLastPlatform;
	}

	public static String getLastPostedContent() {
		return sLastContent;
	}
}
