// Stand-in for the Getui push SDK (com.igexin.sdk.PushManager): no push server; the client id is
// made once per install (a UUID) and kept in SharedPreferences.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushManager {

	private static final String PREFS = "getui_stand_in";
	private static final String KEY_CLIENT_ID = "clientid";
	private static final PushManager sInstance = new PushManager();

	private PushManager() {
	}

	public static PushManager getInstance() {
		return sInstance;
	}

	public void initialize(Context context) {
		Log.d("PushManager", "initialize, clientid " + getClientid(context));
	}

	public synchronized String getClientid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_CLIENT_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_CLIENT_ID, id).commit();
		}
		return id;
	}

	/** The receipt for a pass-through message; always accepted. */
	public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
		Log.d("PushManager", "feedback " + taskId + "/" + messageId + " " + actionId);
		return true;
	}
}
