/*
 * Describes a place by its address parts, name and coordinates, and passes it through Intents as a
 * Parcelable, for example as the map picker's result. The creator reads the fields back in the
 * order writeToParcel writes them.
 */
package com.talderel.xiaoling.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Description 地点
 */
public class Location implements Parcelable {

	public int id;
	public String province;
	public String city;
	public String district;
	public String street;
	public String name;
	public double latitude;
	public double longitude;

	/**
	 * Used by the creator, which then fills each field.
	 */
	public Location() {

	}

	/**
	 * Only the name and coordinates are set, so id is 0 and the address parts are null until a
	 * caller fills them, as the map picker does with city.
	 */
	public Location(String name, double latitude, double longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(province);
		dest.writeString(city);
		dest.writeString(district);
		dest.writeString(street);
		dest.writeString(name);
		// Doubles keep full precision, unlike the five decimals the picker shows.
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public static final Parcelable.Creator<Location> CREATOR = new Creator<Location>() {

		@Override
		public Location[] newArray(int size) {
			return new Location[size];
		}

		@Override
		public Location createFromParcel(Parcel source) {
			Location loc = new Location();
			loc.id = source.readInt();
			loc.province = source.readString();
			loc.city = source.readString();
			loc.district = source.readString();
			loc.street = source.readString();
			loc.name = source.readString();
			loc.latitude = source.readDouble();
			loc.longitude = source.readDouble();
			return loc;
		}
	};
}
