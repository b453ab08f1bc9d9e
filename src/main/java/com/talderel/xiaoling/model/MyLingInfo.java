/*
 * Item shown on the MyLings screen: ling or event ids, type, invitation flag, status, template,
 * guest count, times, topic and address, plus a nested Host and Location. It is Parcelable, with
 * Host and Location written as nested parcelables, and Comparable by start time.
 */
package com.talderel.xiaoling.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * MyLings界面显示的对象封装类
 * 
 */
public class MyLingInfo implements Parcelable, Comparable<MyLingInfo>{

	
	/** 类型 */
	public int type;
	/** 自定义活动id */
	public int eventId;
	public int lingId;
	public int ifInvitation;
	public int status;
	public int templateId;
	public int numberOfGuests;
	public long startTime;
	public long endTime;
	public String templateKey;
	public String topic;
	public String address;
	public Host host;
	public Location location;

	/**
	 * Used by CREATOR, which fills every field afterwards.
	 */
	public MyLingInfo() { }
	
	/**
	 * 构造方法
	 */
	public MyLingInfo(int lingId, int templateId, int numberOfGuests, long startTime, long endTime, String templateKey,
			String topic, int ifInvitation, String address, Host host, Location location, int status) {
		// type and eventId are not parameters, so this constructor leaves both at 0.
		this.lingId = lingId;
		this.templateId = templateId;
		this.numberOfGuests = numberOfGuests;
		this.startTime = startTime;
		this.endTime = endTime;
		this.templateKey = templateKey;
		this.topic = topic;
		this.ifInvitation = ifInvitation;
		this.address = address;
		this.host = host;
		this.location = location;
		this.status = status;
	}
	


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads in this exact order, including the two nested objects at the end.
		dest.writeInt(type);
		dest.writeInt(eventId);
		dest.writeInt(lingId);
		dest.writeInt(ifInvitation);
		dest.writeInt(status);
		dest.writeInt(templateId);
		dest.writeInt(numberOfGuests);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeString(templateKey);
		dest.writeString(topic);
		dest.writeString(address);
		dest.writeParcelable(host, 0);
		dest.writeParcelable(location, 0);
	}
	
	public static final Parcelable.Creator<MyLingInfo> CREATOR = new Creator<MyLingInfo>() {
		
		@Override
		public MyLingInfo[] newArray(int size) {
			return null;
		}
		
		@Override
		public MyLingInfo createFromParcel(Parcel source) {
			
			MyLingInfo myLingInfo = new MyLingInfo();
			myLingInfo.type = source.readInt();
			myLingInfo.eventId = source.readInt();
			myLingInfo.lingId = source.readInt();
			myLingInfo.ifInvitation = source.readInt();
			myLingInfo.status = source.readInt();
			myLingInfo.templateId = source.readInt();
			myLingInfo.numberOfGuests = source.readInt();
			myLingInfo.startTime = source.readLong();
			myLingInfo.endTime = source.readLong();
			myLingInfo.templateKey = source.readString();
			myLingInfo.topic = source.readString();
			myLingInfo.address = source.readString();
			// Each nested object is read with its own class's loader so the parcel can build Host
			// and Location.
			myLingInfo.host = source.readParcelable(Host.class.getClassLoader());
			myLingInfo.location = source.readParcelable(Location.class.getClassLoader());
			
			return myLingInfo;
		}
	};

	@Override
	public int compareTo(MyLingInfo another) {
		
		// Orders by comparing the decimal text of startTime character by character; for equal
		// digit counts this follows numeric order, e.g. "1500" against "1499" first differs at '5'
		// versus '4', so 1500 sorts later.
		String myStartTime = String.valueOf(startTime);
		String otherStartTime = String.valueOf(another.startTime);
		
		return myStartTime.compareTo(otherStartTime);
	};
}
