/*
 * Adds an event type, preset to LingModule.TYPE_EVENT, and an event id to SendLingInfo, and makes
 * the whole object Parcelable. writeToParcel flattens every inherited and own field into the
 * parcel, and CREATOR reads them back in the same order into a new EventLing.
 */
package com.talderel.xiaoling.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderel.xiaoling.module.LingModule;

import java.util.ArrayList;

/**
 * 
 * @Description 自定义活动
 */
public class EventLing extends SendLingInfo implements Parcelable{
	
	/**类型*/
	public int type = LingModule.TYPE_EVENT;
	/** 自定义活动id*/
	public int eventId;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcels carry no field names, so this sequence must match createFromParcel one for one;
		// moving or adding a write on one side shifts every later read. type is written too, so a
		// changed type survives the round trip instead of reverting to its default.
		dest.writeInt(type);
		dest.writeInt(eventId);
		dest.writeInt(userId);
		dest.writeInt(categoryId);
		dest.writeInt(groupId);
		dest.writeInt(templateId);
		dest.writeInt(paymentType);
		dest.writeInt(punishType);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeLong(activeTime);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(text1);
		dest.writeString(text2);
		dest.writeString(text3);
		dest.writeString(text4);
		dest.writeString(recurl);
		dest.writeString(imageUrl);
		dest.writeString(acceptText);
		dest.writeString(rejectText);
		// The nested location is written with flags 0 and read back with Location's class loader.
		dest.writeParcelable(location, 0);
		dest.writeStringList(mobileNumbers);
	}
	/**
	 * Typed as a SendLingInfo creator while createFromParcel returns the subclass EventLing.
	 */
	public static final Parcelable.Creator<SendLingInfo> CREATOR = new Creator<SendLingInfo>() {
		
		@Override
		public SendLingInfo[] newArray(int size) {
			return null;
		}
		
		@Override
		public EventLing createFromParcel(Parcel source) {
			
			EventLing eventLing = new EventLing();
			
			eventLing.type = source.readInt();
			eventLing.eventId = source.readInt();
			eventLing.userId = source.readInt();
			eventLing.categoryId = source.readInt();
			eventLing.groupId = source.readInt();
			eventLing.templateId = source.readInt();
			eventLing.paymentType = source.readInt();
			eventLing.punishType = source.readInt();
			eventLing.startTime = source.readLong();
			eventLing.endTime = source.readLong();
			eventLing.activeTime = source.readLong();
			eventLing.title = source.readString();
			eventLing.description = source.readString();
			eventLing.text1 = source.readString();
			eventLing.text2 = source.readString();
			eventLing.text3 = source.readString();
			eventLing.text4 = source.readString();
			eventLing.recurl = source.readString();
			eventLing.imageUrl = source.readString();
			eventLing.acceptText = source.readString();
			eventLing.rejectText = source.readString();
			eventLing.location = source.readParcelable(Location.class.getClassLoader());
			// readStringList fills an existing list, so a fresh one is created before the read.
			eventLing.mobileNumbers = new ArrayList<String>();
			source.readStringList(eventLing.mobileNumbers);
			
			return eventLing;
		}
	};
}
