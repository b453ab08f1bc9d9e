package com.talderel.xiaoling.module;

import android.content.Context;

import com.talderel.xiaoling.R;

/**
 * Turns a server error code (ERRnnn, or ERRNET for a network failure) into the string resource of
 * the same name; a code with no such string gives ERR000's text.
 */
public final class ErrorCode {

	public static String getErrorDescription(Context ctx, String code) {
		int id = ctx.getResources().getIdentifier(code, "string", ctx.getPackageName());
		if (id == 0) {
			id = R.string.ERR000;
		}
		return ctx.getString(id);
	}
}
