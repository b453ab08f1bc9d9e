// Stand-in for Umeng update (com.umeng.update.UmengUpdateListener).
package com.umeng.update;

public interface UmengUpdateListener {

	/** updateStatus is one of the UpdateStatus constants. */
	void onUpdateReturned(int updateStatus, UpdateResponse response);
}
