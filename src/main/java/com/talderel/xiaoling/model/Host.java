/*
 * Host of a ling with id, user name and image; it is written to a Parcel as id, userName, image
 * and rebuilt in that order by CREATOR through the no-argument constructor.
 */
package com.talderel.xiaoling.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Description 主持人
 */
public class Host implements Parcelable{
	public int id;
	public String userName;
	public String image;

	public Host(int hostId, String hostName, String hostImage) {
		this.id = hostId;
		this.userName = hostName;
		this.image = hostImage;
	}

	public Host() {
		
	}

	@Override
	public String toString() {
		// The labels say hostId, hostName and hostImage while printing id, userName and image.
		return "Host [hostId=" + id + ", hostName=" + userName + ", hostImage="
				+ image + "]";
	}




	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(userName);
		dest.writeString(image);
	}
	
	public static final Parcelable.Creator<Host> CREATOR = new Creator<Host>() {
		
		@Override
		public Host[] newArray(int size) {
			return null;
		}
		
		@Override
		public Host createFromParcel(Parcel source) {
			
			Host host = new Host();
			host.id = source.readInt();
			host.userName = source.readString();
			host.image = source.readString();
			
			return host;
		}
	};
}
