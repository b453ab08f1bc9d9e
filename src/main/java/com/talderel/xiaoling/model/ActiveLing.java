/*
 * Public-field holder for an active ling's status, phone, position and start time.
 */
package com.talderel.xiaoling.model;

public class ActiveLing {
	public int lingId;
	public int status;
	public String phoneNumber;
	public double longitude;
	public double latitude;
	public String startTime;
}
