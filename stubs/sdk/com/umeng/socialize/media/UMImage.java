// Stand-in for Umeng social (com.umeng.socialize.media.UMImage): the picture of a share, by url.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	private final String mImageUrl;

	public UMImage(Context context, String imageUrl) {
		mImageUrl = imageUrl;
	}
}
