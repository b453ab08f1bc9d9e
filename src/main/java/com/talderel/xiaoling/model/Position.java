package com.talderel.xiaoling.model;

/**
 * @Description 用户位置. Gson sends it in the positions upload; interval is first the fix time in
 * seconds, then LocateService turns it into the gap to the next fix.
 */
public class Position {
	public double latitude;
	public double longitude;
	public long interval;

	public Position() {

	}

	public Position(double latitude, double longitude, long interval) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.interval = interval;
	}
}
