// Stand-in for the Rong IM SDK (io.rong.imlib.RongIMClient): only the connect callback is used.
package io.rong.imlib;

public class RongIMClient {

	public static abstract class ConnectCallback {

		public enum ErrorCode {
			TOKEN_INCORRECT
		}

		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);
	}
}
