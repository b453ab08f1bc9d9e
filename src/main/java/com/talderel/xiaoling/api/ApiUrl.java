/*
 * Supplies the base addresses for the API, file storage, profile images, sharing and event images,
 * plus fixed paths built on them. Five getters resolve a host through host(), and the rest append
 * path segments to those results, so overriding one property also moves every path derived from
 * it. Nothing is cached: each call reads the property and the debug flag afresh.
 */
package com.talderel.xiaoling.api;

import com.talderel.xiaoling.app.XiaoLingApplication;

/**
 * Every getter picks the test or production host from XiaoLingApplication.mDebuggable at call
 * time, so a debuggable build always uses the test hosts, unless the host's JVM system property
 * (xiaoling.api.url, xiaoling.oss.url, xiaoling.profile.url, xiaoling.share.url,
 * xiaoling.event.img.url) points it elsewhere.
 */
public final class ApiUrl {

	/**
	 * A set property wins outright and is returned unchanged, with no check of its form; only when
	 * it is absent does the debug flag choose between the two hosts.
	 */
	private static String host(String setting, String dev, String pro) {
		String url = System.getProperty(setting);
		if (url != null) return url;
		return XiaoLingApplication.mDebuggable ? dev : pro;
	}

	public static String getBaseUrl() {
		return host("xiaoling.api.url", DevEnv.BASE_URL, ProEnv.BASE_URL);
	}

	public static String getOssUrl() {
		return host("xiaoling.oss.url", DevEnv.OSS_URL, ProEnv.OSS_URL);
	}

	public static String getProfileCdnUri() {
		return host("xiaoling.profile.url", DevEnv.PROFILE_CDN_URI, ProEnv.PROFILE_CDN_URI);
	}

	public static String getShareUrl() {
		return host("xiaoling.share.url", DevEnv.LING_SHARE, ProEnv.LING_SHARE);
	}

	public static String getEventImageUrl() {
		return host("xiaoling.event.img.url", DevEnv.EVENT_IMG, ProEnv.EVENT_IMG);
	}

	public static String getTemplateThumbnailUrl() {
		return getOssUrl() + "/template/thumbnail";
	}

	public static String getTemplateZipUrl() {
		return getOssUrl() + "/template/zip";
	}

	/**
	 * Interface fields are implicitly public static final, and the private interface leaves them
	 * reachable only through the getters above.
	 */
	private interface DevEnv {
		String BASE_URL = "http://api-test.example/api/1.1";
		String OSS_URL = "http://oss-test.example";
		String PROFILE_CDN_URI = "http://imghandler-test.example/user";
		String LING_SHARE = "http://share-test.example";
		String EVENT_IMG = "http://event-img-test.example";
	}

	private interface ProEnv {
		String BASE_URL = "https://api.example/api/1.1";
		String OSS_URL = "https://oss.example";
		String PROFILE_CDN_URI = "https://imghandler.example/user";
		String LING_SHARE = "https://share.example";
		String EVENT_IMG = "https://event-img.example";

	}

	public static String getLingReviewUrl(){
		return getShareUrl() + "/review";
	}

	public static String getEventUrl(){
		return getShareUrl() + "/activity";
	}

	public static String getEventReviewUrl(){
		return getEventUrl() + "/ling/review";
	}



}
