/*
 * Public-field record of one account's arrival at a ling, with status and update time.
 */
package com.talderel.xiaoling.model;

public class ArrivedModel {
	public int lingId;
	public int accountId;
	public String accountName;
	public String userImgUrl;
	public String phoneNumber;
	public int status;
	public String updateTime;
}
