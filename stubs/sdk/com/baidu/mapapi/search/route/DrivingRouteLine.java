// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.route.DrivingRouteLine).
package com.baidu.mapapi.search.route;

public class DrivingRouteLine {

	private final int mDistance;
	private final int mDuration;

	DrivingRouteLine(int distance, int duration) {
		mDistance = distance;
		mDuration = duration;
	}

	/** Metres. */
	public int getDistance() {
		return mDistance;
	}

	/** Seconds. */
	public int getDuration() {
		return mDuration;
	}
}
