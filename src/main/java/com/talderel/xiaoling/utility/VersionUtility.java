package com.talderel.xiaoling.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;

/**
 * 版本更新 through the Umeng update agent.
 */
public class VersionUtility {

	private static final String PREFS_NAME = "version";
	private static final String KEY_HAS_UPDATE = "hasUpdate";

	private Context mContext;

	private VersionUtility(Context context) {
		mContext = context.getApplicationContext();
	}

	public static VersionUtility getInstance(Context context) {
		return new VersionUtility(context);
	}

	/** 检查更新; the agent itself asks the user when there is a new version. */
	public void checkUpate() {
		UmengUpdateAgent.setUpdateListener(null);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.update(mContext);
	}

	/** 检查更新, reporting the result to the listener only. */
	public void checkUpdate(UmengUpdateListener listener) {
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(listener);
		UmengUpdateAgent.update(mContext);
	}

	/** 保存是否有新版本 */
	public void saveUpdateStatus(boolean hasUpdate) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(KEY_HAS_UPDATE, hasUpdate).commit();
	}
}
