// Stand-in for Umeng social (com.umeng.socialize.sso.SinaSsoHandler): Weibo sign-in needs no keys.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {

	public SinaSsoHandler() {
		super(SHARE_MEDIA.SINA, 5650, null, null);
	}
}
