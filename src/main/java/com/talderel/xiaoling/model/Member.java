package com.talderel.xiaoling.model;

/**
 * @Description 令的成员, as the ling detail answer lists them
 */
public class Member {
	public int userId;
	public String userName;
	public String mobileNumber;
	/** 1:未回复, 2:拒绝, 3:已参加 */
	public int status;
}
