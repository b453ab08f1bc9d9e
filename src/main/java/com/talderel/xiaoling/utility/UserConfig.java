package com.talderel.xiaoling.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.talderel.xiaoling.api.ApiUrl;
import com.talderel.xiaoling.service.LocateService;

/**
 * 用户配置: the session (token, user id, number, name, gender, avatar, account type) and the
 * app's settings, kept in SharedPreferences. The user counts as logged in while a token is
 * stored; clear() ends the session.
 */
public class UserConfig {

	private static final String PREFS_NAME = "user_config";

	private static final String KEY_TOKEN = "token";
	private static final String KEY_USER_ID = "userId";
	private static final String KEY_MOBILE_NUMBER = "mobileNumber";
	private static final String KEY_USER_NAME = "userName";
	private static final String KEY_NICK_NAME = "nickName";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_PROFILE_URI = "profileUri";
	private static final String KEY_ACCOUNT_TYPE = "accountType";
	private static final String KEY_OPEN_ID = "openId";
	private static final String KEY_PLATFORM_NAME = "platformUserName";
	private static final String KEY_PLATFORM_GENDER = "platformUserGender";
	private static final String KEY_PLATFORM_IMAGE = "platformUserImageUrl";
	private static final String KEY_CLIENT_ID = "clientid";
	private static final String KEY_RONG_TOKEN = "rongToken";
	private static final String KEY_LING_UPDATE_TIME = "lingUpdateTime";
	private static final String KEY_INVALIDATE_ICON = "invalidateUserIcon";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";

	/** 原应用注册的账号类型; 1 QQ, 2 微信, 3 新浪微博. */
	private static final String ACCOUNT_TYPE_XIAOLING = "0";

	private SharedPreferences mPrefs;

	private UserConfig(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The preferences object is shared by the framework, so every instance sees the same values. */
	public static UserConfig getInstance(Context context) {
		return new UserConfig(context);
	}

	private void putString(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	// ---------------- session ----------------

	public boolean isLoggedIn() {
		return !TextUtils.isEmpty(getToken());
	}

	public String getToken() {
		return mPrefs.getString(KEY_TOKEN, "");
	}

	public void putToken(String token) {
		putString(KEY_TOKEN, token);
	}

	public int getUserId() {
		return mPrefs.getInt(KEY_USER_ID, 0);
	}

	public void putUserId(int userId) {
		mPrefs.edit().putInt(KEY_USER_ID, userId).commit();
	}

	public String getMobileNumber() {
		return mPrefs.getString(KEY_MOBILE_NUMBER, "");
	}

	public void putMobileNumber(String mobileNumber) {
		putString(KEY_MOBILE_NUMBER, mobileNumber);
	}

	public String getUserName() {
		return mPrefs.getString(KEY_USER_NAME, "");
	}

	public void putUserName(String userName) {
		putString(KEY_USER_NAME, userName);
	}

	public String getUserNickName() {
		return mPrefs.getString(KEY_NICK_NAME, "");
	}

	public void putUserNickName(String nickName) {
		putString(KEY_NICK_NAME, nickName);
	}

	public String getUserGender() {
		return mPrefs.getString(KEY_GENDER, "");
	}

	public void putUserGender(String gender) {
		putString(KEY_GENDER, gender);
	}

	/** "0" for an account of this app, else the third-party platform's type. */
	public String getAccountType() {
		return mPrefs.getString(KEY_ACCOUNT_TYPE, ACCOUNT_TYPE_XIAOLING);
	}

	public void putAccountType(String accountType) {
		putString(KEY_ACCOUNT_TYPE, accountType);
	}

	/**
	 * 用户头像: the stored avatar url; without one, a platform account shows its platform picture
	 * and an own account its picture on the profile server.
	 */
	public String getProfileUri() {
		String uri = mPrefs.getString(KEY_PROFILE_URI, "");
		if (!TextUtils.isEmpty(uri)) {
			return uri;
		}
		if (!ACCOUNT_TYPE_XIAOLING.equals(getAccountType()) && !TextUtils.isEmpty(getPlatformUserImageUrl())) {
			return getPlatformUserImageUrl();
		}
		return getProfileCdnUriByUserId(getUserId());
	}

	public void putProfileUri(String uri) {
		putString(KEY_PROFILE_URI, uri);
	}

	/** 用户头像的网络地址 */
	public String getProfileCdnUriByUserId(int userId) {
		return ApiUrl.getProfileCdnUri() + "/" + userId;
	}

	public String getUserHeadImageUrl(int userId) {
		return getProfileCdnUriByUserId(userId);
	}

	/** 结束会话: everything but the push client id is removed. */
	public void clear() {
		String clientid = getClientid();
		mPrefs.edit().clear().putString(KEY_CLIENT_ID, clientid).commit();
	}

	// ---------------- third-party login ----------------

	public String getOpenId() {
		return mPrefs.getString(KEY_OPEN_ID, "");
	}

	public void putOpenId(String openId) {
		putString(KEY_OPEN_ID, openId);
	}

	public String getPlatformUserName() {
		return mPrefs.getString(KEY_PLATFORM_NAME, "");
	}

	public void putPlatformUserName(String name) {
		putString(KEY_PLATFORM_NAME, name);
	}

	public String getPlatformUserGender() {
		return mPrefs.getString(KEY_PLATFORM_GENDER, "");
	}

	public void putPlatformUserGender(String gender) {
		putString(KEY_PLATFORM_GENDER, gender);
	}

	public String getPlatformUserImageUrl() {
		return mPrefs.getString(KEY_PLATFORM_IMAGE, "");
	}

	public void putPlatformUserImageUrl(String url) {
		putString(KEY_PLATFORM_IMAGE, url);
	}

	// ---------------- settings ----------------

	/** 个推 client id */
	public String getClientid() {
		return mPrefs.getString(KEY_CLIENT_ID, "");
	}

	public void putClientid(String clientid) {
		putString(KEY_CLIENT_ID, clientid);
	}

	/** 融云 token */
	public String getRongToken() {
		return mPrefs.getString(KEY_RONG_TOKEN, "");
	}

	public void putRongToken(String token) {
		putString(KEY_RONG_TOKEN, token);
	}

	/** 上次同步令列表的时间, 秒 */
	public long getLingUpdateTime() {
		return mPrefs.getLong(KEY_LING_UPDATE_TIME, 0L);
	}

	public void putLingUpdateTime(long time) {
		mPrefs.edit().putLong(KEY_LING_UPDATE_TIME, time).commit();
	}

	/** 头像已更换, web views must drop their cache */
	public boolean isInvalidateUserIcon() {
		return mPrefs.getBoolean(KEY_INVALIDATE_ICON, false);
	}

	public void invalidateUserIcon(boolean invalidate) {
		mPrefs.edit().putBoolean(KEY_INVALIDATE_ICON, invalidate).commit();
	}

	// ---------------- position ----------------

	/**
	 * 用户位置: the last fix LocateService's client received, kept here so it outlives the
	 * service; 0 before any fix.
	 */
	public double getLatitude() {
		saveLastFix();
		return Double.parseDouble(mPrefs.getString(KEY_LATITUDE, "0"));
	}

	public double getLongitude() {
		saveLastFix();
		return Double.parseDouble(mPrefs.getString(KEY_LONGITUDE, "0"));
	}

	private void saveLastFix() {
		BDLocation location = LocateService.getLastKnownLocation();
		if (location != null) {
			mPrefs.edit().putString(KEY_LATITUDE, String.valueOf(location.getLatitude()))
					.putString(KEY_LONGITUDE, String.valueOf(location.getLongitude())).commit();
		}
	}
}
