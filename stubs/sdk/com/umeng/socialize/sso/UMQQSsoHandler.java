// Stand-in for Umeng social (com.umeng.socialize.sso.UMQQSsoHandler): QQ keys.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(SHARE_MEDIA.QQ, 5658, appId, appKey);
	}
}
