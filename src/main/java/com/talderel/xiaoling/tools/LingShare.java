package com.talderel.xiaoling.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.talderel.xiaoling.api.ApiUrl;
import com.talderel.xiaoling.module.LingModule;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

/**
 * 分享令: the ling's page url with its title, text and picture, to QQ, WeChat or Weibo through the
 * "com.umeng.share" service (the same one the sharing screens pass SSO results to).
 */
public class LingShare {

	private static final String QQ_APPID = "YOUR_QQ_APP_ID";
	private static final String QQ_APPKEY = "YOUR_QQ_APP_KEY";
	private static final String WECHAT_APPID = "YOUR_WECHAT_APP_ID";
	private static final String WECHAT_APPKEY = "YOUR_WECHAT_APP_KEY";

	private static UMSocialService getController() {
		return UMServiceFactory.getUMSocialService("com.umeng.share");
	}

	/** 令的分享页, keyed by the scrambled ling id like the other page urls. */
	public static String getShareUrl(int lingId) {
		return ApiUrl.getShareUrl() + "/" + LingModule.encryptLingId(lingId);
	}

	/** 模板缩略图的网络地址 */
	public static String getShareImageUrl(String templateKey) {
		return LingModule.getTemplateNetUrl(templateKey);
	}

	/** 设置分享内容; performShare or sinaShare then posts it. */
	public static void initLingShare(Activity activity, String url, String title, String text, String imageUrl) {
		UMSocialService controller = getController();
		String content = TextUtils.isEmpty(text) || text.equals(title) ? title : title + "：" + text;
		controller.setShareContent(content + " " + url);
		if (!TextUtils.isEmpty(imageUrl)) {
			controller.setShareMedia(new UMImage(activity, imageUrl));
		}
	}

	/** 分享到QQ或微信 */
	public static void performShare(SHARE_MEDIA media, Activity activity) {
		if (media == SHARE_MEDIA.QQ) {
			new UMQQSsoHandler(activity, QQ_APPID, QQ_APPKEY).addToSocialSDK();
		} else if (media == SHARE_MEDIA.WEIXIN) {
			new UMWXHandler(activity, WECHAT_APPID, WECHAT_APPKEY).addToSocialSDK();
		}
		post(media, activity);
	}

	/** 分享到新浪微博 */
	public static void sinaShare(SHARE_MEDIA media, Activity activity) {
		getController().getConfig().setSsoHandler(new SinaSsoHandler());
		post(media, activity);
	}

	/** 设置内容并让用户选择分享平台 */
	public static void myLingShare(final Activity activity, String url, String title, String text, String imageUrl) {
		initLingShare(activity, url, title, text, imageUrl);
		new AlertDialog.Builder(activity)
				.setTitle("分享到")
				.setItems(new String[] { "QQ", "微信", "新浪微博" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							performShare(SHARE_MEDIA.QQ, activity);
						} else if (which == 1) {
							performShare(SHARE_MEDIA.WEIXIN, activity);
						} else {
							sinaShare(SHARE_MEDIA.SINA, activity);
						}
					}
				})
				.show();
	}

	private static void post(SHARE_MEDIA media, final Activity activity) {
		getController().postShare(activity, media, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				TipTools.shortToast(activity, eCode == 200 ? "分享成功" : "分享失败");
			}
		});
	}
}
