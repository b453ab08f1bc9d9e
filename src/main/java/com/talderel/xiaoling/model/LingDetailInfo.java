/*
 * SendLingInfo plus the stored ling's ids, host details, guest count, timestamps and members.
 */
package com.talderel.xiaoling.model;

import java.util.ArrayList;

public class LingDetailInfo extends SendLingInfo{

	public int id;
	public int locationId;
	
	public int hostId;
	public String hostName;
	public String hostImg;
	public int numberOfGuests;
	public long createdTime;
	public long updatedTime;
	public ArrayList<Member> members;
}
