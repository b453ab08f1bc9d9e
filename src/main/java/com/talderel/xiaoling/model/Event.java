/*
 * Holds one event (活动召集) entry and carries it between screens as a Parcelable. writeToParcel and
 * createFromParcel must keep the same field order, because the parcel stores no field names.
 */
package com.talderel.xiaoling.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @Description 活动召集
 */
public class Event implements Parcelable {

	public int eventId;
	public int heat;
	/** 逗号分隔的图片名 */
	public String imageUrl;
	public String locationName;
	public String title;
	/** 秒, 0 表示长期 */
	public long startTime;
	public String startTimeStr;

	/**
	 * Formats a time in seconds, e.g. "05月03日 14:00".
	 */
	public String getTimeStr(long time) {
		// A new formatter is made on each call and uses the device time zone. Callers must handle
		// startTime 0 (长期) themselves: 0 seconds formats as the epoch, e.g. "01月01日 08:00" at
		// UTC+8.
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		// time is in seconds and is multiplied by 1000 for Date's milliseconds.
		return sdf.format(new Date(time * 1000));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(eventId);
		dest.writeInt(heat);
		dest.writeString(imageUrl);
		dest.writeString(locationName);
		dest.writeString(title);
		dest.writeLong(startTime);
		dest.writeString(startTimeStr);
	}

	public static final Parcelable.Creator<Event> CREATOR = new Creator<Event>() {

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}

		@Override
		public Event createFromParcel(Parcel source) {
			// Reads the fields back in exactly the order written above.
			Event event = new Event();
			event.eventId = source.readInt();
			event.heat = source.readInt();
			event.imageUrl = source.readString();
			event.locationName = source.readString();
			event.title = source.readString();
			event.startTime = source.readLong();
			event.startTimeStr = source.readString();
			return event;
		}
	};
}
