/*
 * Travel estimates, coordinates and contact details of one member, Parcelable in the field order
 * written below. Equality and hash use only userId, so two positions of the same user count as
 * equal in a HashSet or as map keys even when their times or coordinates differ.
 */
package com.talderel.xiaoling.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MemberPosition implements Parcelable{
	public int userId;
	public int walkTime;
	public int driveTime;
	public int distanceWalk;
	public int distanceDrive;
	public long time;
	public double latitude;
	public double longitude;
	public String mobileNumber;
	public String name;
	public String userImageUrl;
	
	@Override
	public int hashCode() {
		// With prime 31 and seed 1 the hash is 31 + userId; userId 7 gives 38.
		final int prime = 31;
		int result = 1;
		result = prime * result + userId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The getClass comparison means a subclass instance is never equal to a MemberPosition.
		if (getClass() != obj.getClass())
			return false;
		MemberPosition other = (MemberPosition) obj;
		if (userId != other.userId)
			return false;
		return true;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads these in exactly this order, field by field.
		dest.writeInt(userId);
		dest.writeInt(walkTime);
		dest.writeInt(driveTime);
		dest.writeInt(distanceWalk);
		dest.writeInt(distanceDrive);
		dest.writeLong(time);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(mobileNumber);
		dest.writeString(name);
		dest.writeString(userImageUrl);
	}
	
	public static final Parcelable.Creator<MemberPosition> CREATOR = new Creator<MemberPosition>() {
		
		@Override
		public MemberPosition[] newArray(int size) {
			return null;
		}
		
		@Override
		public MemberPosition createFromParcel(Parcel source) {
			
			MemberPosition obj = new MemberPosition();
			obj.userId = source.readInt();
			obj.walkTime = source.readInt();
			obj.driveTime = source.readInt();
			obj.distanceWalk = source.readInt();
			obj.distanceDrive = source.readInt();
			obj.time = source.readLong();
			obj.latitude = source.readDouble();
			obj.longitude = source.readDouble();
			obj.mobileNumber = source.readString();
			obj.name = source.readString();
			obj.userImageUrl = source.readString();
			
			return obj;
		}
	};
}
