/*
 * Drive time and drive distance for the ling named by lingId.
 */
package com.talderel.xiaoling.model;

public class LingPosition {
	public int lingId;
	public long driveTime;
	public int distanceDrive;
}
