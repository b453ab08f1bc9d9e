package com.talderel.xiaoling.app;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 群邀请通知: the IM message telling a group chat that someone was invited to the ling; its body
 * is JSON {"message": text}.
 */
@MessageTag(value = "XL:GroupInvNtf", flag = MessageTag.ISPERSISTED)
public class GroupInvitationNotification extends MessageContent {

	private String mMessage;

	public GroupInvitationNotification(String message) {
		mMessage = message;
	}

	/** Decodes a received body. */
	public GroupInvitationNotification(byte[] data) {
		try {
			mMessage = new JSONObject(new String(data, "UTF-8")).optString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public byte[] encode() {
		try {
			return new JSONObject().put("message", mMessage).toString().getBytes("UTF-8");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
