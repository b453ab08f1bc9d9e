// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.MapStatusUpdate): the asked-for centre,
// zoom level or bounds.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {

	private final LatLng mTarget;
	private final float mZoom;
	private final LatLngBounds mBounds;

	MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
	}

	/** Null when the update only zooms or fits bounds. */
	public LatLng getTarget() {
		return mTarget;
	}

	/** Null unless made by newLatLngBounds. */
	public LatLngBounds getBounds() {
		return mBounds;
	}
}
