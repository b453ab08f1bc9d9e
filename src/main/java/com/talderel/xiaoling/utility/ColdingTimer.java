package com.talderel.xiaoling.utility;

/**
 * 冷却计时: after a call that is let through, further calls within the cooling time count as
 * repeats.
 */
public class ColdingTimer {

	private static final long COLDING_TIME = 1000;

	private long mLastTime;

	/**
	 * True while cooling; otherwise starts a new cooling period and returns false.
	 */
	public boolean isColding() {
		long now = System.currentTimeMillis();
		if (now - mLastTime < COLDING_TIME) {
			return true;
		}
		mLastTime = now;
		return false;
	}
}
