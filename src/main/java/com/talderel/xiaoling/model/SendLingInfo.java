package com.talderel.xiaoling.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * @Description 发送的令. Gson writes it as the body of the send request and reads LingDetailInfo
 * from the detail answer, so the field names are the server's keys. location and mobileNumbers
 * start null, which the edit screen reads as "not edited".
 */
public class SendLingInfo implements Parcelable {

	public int userId;
	public int categoryId;
	public int groupId;
	public int templateId;
	public int paymentType;
	public int punishType;
	/** 秒 */
	public long startTime;
	public long endTime;
	public long activeTime;
	public String title;
	public String description;
	public String text1;
	public String text2;
	public String text3;
	public String text4;
	/** 语音地址 */
	public String recurl;
	/** 图片地址 */
	public String imageUrl;
	public String acceptText;
	public String rejectText;
	public Location location;
	public ArrayList<String> mobileNumbers;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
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
		dest.writeParcelable(location, 0);
		dest.writeStringList(mobileNumbers);
	}

	public static final Parcelable.Creator<SendLingInfo> CREATOR = new Creator<SendLingInfo>() {

		@Override
		public SendLingInfo[] newArray(int size) {
			return new SendLingInfo[size];
		}

		@Override
		public SendLingInfo createFromParcel(Parcel source) {
			SendLingInfo info = new SendLingInfo();
			info.userId = source.readInt();
			info.categoryId = source.readInt();
			info.groupId = source.readInt();
			info.templateId = source.readInt();
			info.paymentType = source.readInt();
			info.punishType = source.readInt();
			info.startTime = source.readLong();
			info.endTime = source.readLong();
			info.activeTime = source.readLong();
			info.title = source.readString();
			info.description = source.readString();
			info.text1 = source.readString();
			info.text2 = source.readString();
			info.text3 = source.readString();
			info.text4 = source.readString();
			info.recurl = source.readString();
			info.imageUrl = source.readString();
			info.acceptText = source.readString();
			info.rejectText = source.readString();
			info.location = source.readParcelable(Location.class.getClassLoader());
			// A null list stays null, so "not edited" survives the parcel.
			info.mobileNumbers = source.createStringArrayList();
			return info;
		}
	};
}
