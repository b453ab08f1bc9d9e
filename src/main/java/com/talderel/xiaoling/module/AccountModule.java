package com.talderel.xiaoling.module;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.api.ApiClient;
import com.talderel.xiaoling.api.ApiResponseHandler;
import com.talderel.xiaoling.model.UserInfo;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.utility.UserConfig;

/**
 * 用户模块: input checks, register, login, codes, passwords, profile and bindings. A login,
 * register or bind reply starts the session kept in UserConfig; clearUserConfig ends it.
 */
public class AccountModule {

	/** accountType of a number/password account; 1 QQ, 2 WeChat, 3 Weibo */
	private static final String ACCOUNT_TYPE_MOBILE = "0";

	private Context mContext;

	public AccountModule(Context context) {
		mContext = context;
	}

	/** Toasts what is wrong and returns false for an empty number or one that is not 11 digits starting with 1. */
	public boolean checkMobileNumber(String mobileNum) {
		if (TextUtils.isEmpty(mobileNum)) {
			TipTools.shortToast(mContext, "请输入手机号码");
			return false;
		}
		if (!mobileNum.matches("1\\d{10}")) {
			TipTools.shortToast(mContext, "手机号码格式不正确");
			return false;
		}
		return true;
	}

	public boolean checkVerifyCode(String code) {
		if (TextUtils.isEmpty(code)) {
			TipTools.shortToast(mContext, "请输入验证码");
			return false;
		}
		if (!code.matches("\\d{4,6}")) {
			TipTools.shortToast(mContext, "验证码格式不正确");
			return false;
		}
		return true;
	}

	public boolean checkPassword(String password) {
		if (TextUtils.isEmpty(password)) {
			TipTools.shortToast(mContext, "请输入密码");
			return false;
		}
		if (password.length() < 6 || password.length() > 16) {
			TipTools.shortToast(mContext, "密码长度应为6-16位");
			return false;
		}
		return true;
	}

	/** codeType: "0" register, "1" reset password, "2" bind number */
	public void sendVerifyCode(String mobileNum, String codeType, final ApiCallback callback) {
		ApiClient.sendVerifyCode(mobileNum, codeType, "", new ApiResponseHandler(mContext) {
			@Override
			public void onResponse(boolean success, JsonObject json, String errStr) {
				callback.onSendVerifyCodeComplete(success, errStr);
			}
		});
	}

	public void register(String mobileNum, String password, String code, final ApiCallback callback) {
		ApiClient.register(mobileNum, password, code, new ApiResponseHandler(mContext) {
			@Override
			public void onResponse(boolean success, JsonObject json, String errStr) {
				if (success) {
					saveSession(json, ACCOUNT_TYPE_MOBILE);
				}
				callback.onRegisterComplete(success, errStr);
			}
		});
	}

	/**
	 * account is the mobile number for type "0", else the platform's open id. The type is kept
	 * even when the login fails, so that binding a number (ERR027) knows the platform.
	 */
	public void login(String account, String password, final String accountType, final ApiCallback callback) {
		UserConfig.getInstance(mContext).putAccountType(accountType);
		ApiClient.login(account, password, accountType, new ApiResponseHandler(mContext) {
			@Override
			public void onResponse(boolean success, JsonObject json, String errStr) {
				if (success) {
					saveSession(json, accountType);
				}
				callback.onLoginComplete(success, errStr);
			}
		});
	}

	/** After the reset the user is logged in with the new password. */
	public void resetPassword(final String mobileNum, final String password, String code, final ApiCallback callback) {
		ApiClient.resetPassword(mobileNum, password, code, new ApiResponseHandler(mContext) {
			@Override
			public void onResponse(boolean success, JsonObject json, String errStr) {
				if (!success) {
					callback.onRestPwdComplete(false, errStr);
					return;
				}
				login(mobileNum, password, ACCOUNT_TYPE_MOBILE, new ApiCallback() {
					@Override
					public void onLoginComplete(boolean success, String errDescription) {
						callback.onRestPwdComplete(success, errDescription);
					}
				});
			}
		});
	}

	public void changepassword(String curPassword, String newPassword, final ApiCallback callback) {
		UserConfig config = UserConfig.getInstance(mContext);
		ApiClient.changePassword(curPassword, newPassword, config.getToken(), config.getUserId(), new ApiResponseHandler(mContext) {
			@Override
			public void onResponse(boolean success, JsonObject json, String errStr) {
				callback.onChangePwdComplete(success, errStr);
			}
		});
	}

	public void getUserInfo(final ApiCallback callback) {
		final UserConfig config = UserConfig.getInstance(mContext);
		ApiClient.getUserInfo(config.getToken(), config.getUserId(), new ApiResponseHandler(mContext) {
			@Override
			public void onResponse(boolean success, JsonObject json, String errStr) {
				UserInfo info = null;
				if (success) {
					saveUser(json);
					info = new UserInfo();
					info.userId = json.get("userId").getAsInt();
					info.token = config.getToken();
					info.name = getString(json, "userName");
					info.nickname = info.name;
					info.gender = getString(json, "gender");
					info.phoneNum = getString(json, "mobileNumber");
					info.headImg = getString(json, "avatarUrl");
				}
				callback.onGetUserInfoComplete(success, info, errStr);
			}
		});
	}

	/** image is the Base64 JPEG of a new avatar, or "" to keep the current one. */
	public void setUserInfo(String userName, String gender, String image, final ApiCallback callback) {
		UserConfig config = UserConfig.getInstance(mContext);
		ApiClient.setUserInfo(userName, gender, image, config.getToken(), config.getUserId(), new ApiResponseHandler(mContext) {
			@Override
			public void onResponse(boolean success, JsonObject json, String errStr) {
				if (success) {
					saveUser(json);
				}
				callback.onUserInfoSetComplete(success, errStr);
			}
		});
	}

	/** Binds a number to the third-party account whose open id and type the login stored. */
	public void bindMobileNumber(String mobileNum, String code, final ApiCallback callback) {
		final UserConfig config = UserConfig.getInstance(mContext);
		ApiClient.bindMobileNumber(mobileNum, code, config.getOpenId(), config.getAccountType(), new ApiResponseHandler(mContext) {
			@Override
			public void onResponse(boolean success, JsonObject json, String errStr) {
				if (success) {
					saveSession(json, config.getAccountType());
				}
				callback.onBindMobileNumComplete(success, errStr);
			}
		});
	}

	public void bindGeTuiInfo(String device, String clientId, final ApiCallback callback) {
		UserConfig config = UserConfig.getInstance(mContext);
		ApiClient.bindGeTuiInfo(device, clientId, config.getToken(), config.getUserId(), new ApiResponseHandler(mContext) {
			@Override
			public void onResponse(boolean success, JsonObject json, String errStr) {
				callback.onBindGeTuiInfoComplete(success, errStr);
			}
		});
	}

	/** Uploads the name, gender and picture the platform gave at third-party login. */
	public void uploadPlatformInfo(final ApiCallback callback) {
		UserConfig config = UserConfig.getInstance(mContext);
		ApiClient.uploadPlatformInfo(config.getToken(), config.getUserId(), config.getOpenId(),
				config.getPlatformUserName(), config.getPlatformUserGender(), config.getPlatformUserImageUrl(),
				config.getAccountType(), new ApiResponseHandler(mContext) {
			@Override
			public void onResponse(boolean success, JsonObject json, String errStr) {
				callback.onUploadPlatformInfoComplete(success, errStr);
			}
		});
	}

	public boolean isHost(int hostId) {
		return hostId == UserConfig.getInstance(mContext).getUserId();
	}

	/** 注销: ends the session and forgets the user's data. */
	public void clearUserConfig() {
		UserConfig.getInstance(mContext).clear();
	}

	private void saveSession(JsonObject json, String accountType) {
		UserConfig config = UserConfig.getInstance(mContext);
		config.putToken(getString(json, "token"));
		config.putAccountType(accountType);
		// The IM token belongs to the previous session's user.
		config.putRongToken("");
		saveUser(json);
	}

	private void saveUser(JsonObject json) {
		UserConfig config = UserConfig.getInstance(mContext);
		config.putUserId(json.get("userId").getAsInt());
		config.putMobileNumber(getString(json, "mobileNumber"));
		config.putUserName(getString(json, "userName"));
		config.putUserNickName(getString(json, "userName"));
		config.putUserGender(getString(json, "gender"));
		config.putProfileUri(getString(json, "avatarUrl"));
	}

	/** "" for a missing or null field */
	private static String getString(JsonObject json, String key) {
		JsonElement e = json.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}
}
