// Stand-in for the Rong IM kit (io.rong.imkit.RongIM): no chat server; connect succeeds for any
// non-empty token, joinGroup always succeeds, answers come on the main thread. Keeps the
// registered message types and the location provider.
package io.rong.imkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;
import io.rong.message.LocationMessage;

public class RongIM {

	public interface LocationProvider {

		interface LocationCallback {
			void onSuccess(LocationMessage message);

			void onFailure(String message);
		}

		void onStartLocation(Context context, LocationCallback callback);
	}

	public static abstract class OperationCallback {

		public enum ErrorCode {
		}

		public abstract void onSuccess();

		public abstract void onError(ErrorCode errorCode);
	}

	private static RongIM sInstance;
	private static LocationProvider sLocationProvider;
	private static final List<Class<? extends MessageContent>> sMessageTypes = new ArrayList<Class<? extends MessageContent>>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mUserId;
	private final List<String> mGroups = new ArrayList<String>();

	private RongIM() {
	}

	public static void init(Context context) {
		if (sInstance == null) {
			sInstance = new RongIM();
		}
	}

	/** Null before init. */
	public static RongIM getInstance() {
		return sInstance;
	}

	/** The stand-in server has no users of its own: the token itself is the IM user id. */
	public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
		if (sInstance == null) {
			throw new IllegalStateException("RongIM.init has not been called");
		}
		final RongIM im = sInstance;
		im.mHandler.post(new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(token)) {
					im.mUserId = null;
					callback.onError(RongIMClient.ConnectCallback.ErrorCode.TOKEN_INCORRECT);
				} else {
					im.mUserId = token;
					callback.onSuccess(token);
				}
			}
		});
	}

	/** Null until a connect has succeeded. */
	public String getCurrentUserId() {
		return mUserId;
	}

	public void joinGroup(final String groupId, String groupName, final OperationCallback callback) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mGroups.contains(groupId)) {
					mGroups.add(groupId);
				}
				callback.onSuccess();
			}
		});
	}

	public List<String> getJoinedGroups() {
		return mGroups;
	}

	public static void registerMessageType(Class<? extends MessageContent> type) throws AnnotationNotFoundException {
		if (type.getAnnotation(MessageTag.class) == null) {
			throw new AnnotationNotFoundException(type.getName() + " has no @MessageTag");
		}
		if (!sMessageTypes.contains(type)) {
			sMessageTypes.add(type);
		}
	}

	public static void setLocationProvider(LocationProvider provider) {
		sLocationProvider = provider;
	}

	public static LocationProvider getLocationProvider() {
		return sLocationProvider;
	}
}
