// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.BaiduMap): keeps the overlays, the last
// map status update and the listeners; the getters let tests see them and fire them.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private MapStatusUpdate mMapStatusUpdate;
	private boolean mMyLocationEnabled;
	private OnMarkerClickListener mMarkerClickListener;
	private OnMapClickListener mMapClickListener;

	BaiduMap() {
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		mOverlays.add(overlay);
		return overlay;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void clear() {
		mOverlays.clear();
	}

	public void setMapStatus(MapStatusUpdate update) {
		mMapStatusUpdate = update;
	}

	public void animateMapStatus(MapStatusUpdate update) {
		mMapStatusUpdate = update;
	}

	/**
	 * The duration is ignored and the update is only stored, unlike the Baidu SDK, which animates
	 * the map to it over that many milliseconds.
	 */
	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		mMapStatusUpdate = update;
	}

	/** The last update given to setMapStatus or animateMapStatus. */
	public MapStatusUpdate getMapStatusUpdate() {
		return mMapStatusUpdate;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return mMarkerClickListener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return mMapClickListener;
	}
}
