// Stand-in for the Baidu map SDK (com.baidu.mapapi.model.LatLngBounds): the box around the
// points given to its Builder.
package com.baidu.mapapi.model;

public class LatLngBounds {

	public final LatLng northeast;

	LatLngBounds(LatLng northeast) {
		this.northeast = northeast;
	}

	public static class Builder {

		private double mNorth = -90, mEast = -180;

		public Builder include(LatLng point) {
			mNorth = Math.max(mNorth, point.latitude);
			mEast = Math.max(mEast, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(mNorth, mEast));
		}
	}
}
