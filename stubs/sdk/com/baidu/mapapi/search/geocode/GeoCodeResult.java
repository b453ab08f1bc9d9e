// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.geocode.GeoCodeResult).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

	LatLng mLocation;

	/** Null when nothing was found. */
	public LatLng getLocation() {
		return mLocation;
	}
}
