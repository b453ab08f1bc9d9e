package com.talderel.xiaoling.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.talderel.xiaoling.LoginActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.utility.UserConfig;

/**
 * 提示工具: toasts, the prompt and progress dialogs, the login and relogin dialogs. At most one
 * prompt and one progress dialog show at a time.
 */
public class TipTools {

	private static ProgressDialog mPrompt;
	private static ProgressDialog mProgressDialog;

	public static void shortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void shortToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/** 显示带文字的等待框 */
	public static void showPrompt(String message, Context context) {
		dismissShowPrompt();
		mPrompt = new ProgressDialog(context);
		mPrompt.setMessage(message);
		mPrompt.setCancelable(false);
		mPrompt.show();
	}

	public static void dismissShowPrompt() {
		if (mPrompt != null) {
			if (mPrompt.isShowing()) {
				mPrompt.dismiss();
			}
			mPrompt = null;
		}
	}

	/** 显示等待框 */
	public static void showProgressDialog(Context context) {
		dismissProgressDialog();
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("请稍候...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	public static void dismissProgressDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}
	}

	/** 未登录提示, offering to open the login page. */
	public static void showLoginDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("您还没有登录，现在去登录吗？")
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						context.startActivity(new Intent(context, LoginActivity.class));
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/** 登录过期提示: the session is cleared and the login page opened. */
	public static void showInvalidTokenDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("登录已过期，请重新登录")
				.setCancelable(false)
				.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						UserConfig.getInstance(context).clear();
						Intent intent = new Intent(context, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					}
				})
				.show();
	}

	/**
	 * For an ERR008 description shows the relogin dialog and returns true; otherwise toasts the
	 * description and returns false.
	 */
	public static boolean isInvalidToken(Context context, String errStr) {
		if (isTokenError(context, errStr)) {
			showInvalidTokenDialog(context);
			return true;
		}
		shortToast(context, errStr);
		return false;
	}

	/** As above, but toasts the given string resource for other errors. */
	public static boolean isInvalidToken(Context context, String errStr, int resId) {
		if (isTokenError(context, errStr)) {
			showInvalidTokenDialog(context);
			return true;
		}
		shortToast(context, resId);
		return false;
	}

	private static boolean isTokenError(Context context, String errStr) {
		return context.getString(R.string.ERR008).equals(errStr);
	}
}
