/*
 * Public-field record of a chat photo: object name, remote and local URLs, sender, receiver, date.
 */
package com.talderel.xiaoling.model;

public class ChatPhoto {
	public int id;
	public String objectName;
	public String remoteImageUrl;
	public String localImageUrl;
	public int fromUserId;
	public int toUserId;
	public String date;
}
