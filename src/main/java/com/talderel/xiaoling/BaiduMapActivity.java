/*
 * Lets the user pick a place on a Baidu map and returns it as a Location. A one-shot location fix
 * seeds the first pick. After that, map taps, POI taps and name searches each go through pick,
 * which moves the single marker, zooms in and, when no name is given, shows coordinates and asks
 * the geocoder for an address. The geocoder answers arrive later in onGetGeoCodeResult and
 * onGetReverseGeoCodeResult, which share mPoint, mName and mCity with pick. The OK menu button
 * builds the Location from that state and passes it to onPlacePicked, which subclasses override.
 */
package com.talderel.xiaoling;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.view.TitleBar;

/**
 * 选择地点: starts at the current position; a tap on the map or a searched name moves the pin, and
 * OK returns the place as extra "key_location" (RESULT_OK). Back returns no data.
 */
public class BaiduMapActivity extends BaseActivity implements OnGetGeoCoderResultListener,
		BaiduMap.OnMapClickListener, TitleBar.OnBackBtnClickListener, View.OnClickListener {

	public static final String KEY_LOCATION = "key_location";
	/**
	 * onClick tells the OK menu button from the search button by this value.
	 */
	private static final int MENU_BTN_OK = 1;

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private EditText mEditSearch;
	private TextView mTvPlace;
	/**
	 * Used both ways: name to point for the search, and point to address for a pick made without a
	 * name.
	 */
	private GeoCoder mSearch;
	private LocationClient mLocClient;

	/** The picked point and its name; the name stays null until it is known. */
	private LatLng mPoint;
	private String mName;
	/** City of the last named point, narrows the name search. */
	private String mCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidu_map);

		TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar1);
		titleBar.setTitle(getTitleRes());
		titleBar.setBackBtnClickListener(this);
		titleBar.addMenuButton(MENU_BTN_OK, getString(R.string.btntxt_map_ok), this);

		mEditSearch = (EditText) findViewById(R.id.edit_baidumap_search);
		mTvPlace = (TextView) findViewById(R.id.tv_baidumap_place);
		findViewById(R.id.btn_baidumap_search).setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.mapview_baidumap);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap.setOnMapClickListener(this);

		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);

		// The first fix becomes the starting pick; the client stops after it.
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				mLocClient.stop();
				// The mPoint == null check keeps a tap or search made before the fix arrived from
				// being overwritten by it.
				if (location != null && mPoint == null) {
					pick(new LatLng(location.getLatitude(), location.getLongitude()), null);
				}
			}

			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// bd09ll asks for latitude and longitude in Baidu's coordinates, the same kind the map's
		// LatLng uses, so the marker lands on the fix.
		option.setCoorType("bd09ll");
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * Subclasses override this to give the title bar another string.
	 */
	protected int getTitleRes() {
		return R.string.title_activity_baidu_map;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case MENU_BTN_OK:
			if (mPoint == null) {
				TipTools.shortToast(this, R.string.tip_map_no_place);
			} else {
				// A point whose name is still unknown is named by its shown coordinates.
				String name = mName;
				if (TextUtils.isEmpty(name)) {
					name = mTvPlace.getText().toString();
				}
				Location loc = new Location(name, mPoint.latitude, mPoint.longitude);
				// mCity is still null if no reverse answer has come back for a point yet.
				loc.city = mCity;
				onPlacePicked(loc);
			}
			break;
		case R.id.btn_baidumap_search:
			String text = mEditSearch.getText().toString().trim();
			if (!TextUtils.isEmpty(text)) {
				// The dialog is closed in onGetGeoCodeResult, whether or not a place was found.
				TipTools.showProgressDialog(this);
				// Before any address is known, mCity is null and the search is not narrowed to a
				// city.
				mSearch.geocode(new GeoCodeOption().city(mCity).address(text));
			}
			break;
		}
	}

	/** Hands the chosen place back to the caller. */
	protected void onPlacePicked(Location location) {
		Intent data = new Intent();
		data.putExtra(KEY_LOCATION, location);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackBtnClickListener() {
		finish();
	}

	/** Moves the pin to point; a null name is looked up from the point. */
	private void pick(LatLng point, String name) {
		mPoint = point;
		// Resetting mName together with mPoint lets a reverse answer for this point fill the name,
		// while answers for older points are ignored.
		mName = name;
		// Clearing first leaves only one pin on the map.
		mBaiduMap.clear();
		mBaiduMap.addOverlay(new MarkerOptions().position(point)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka)));
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(point, 16));
		if (name == null) {
			// Example: 39.915, 116.404 shows as "39.91500,116.40400" until the address comes back,
			// and OK uses this text as the name if none comes.
			mTvPlace.setText(String.format("%.5f,%.5f", point.latitude, point.longitude));
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
		} else {
			mTvPlace.setText(name);
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		pick(point, null);
	}

	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		// The POI's own name is used, so no reverse lookup is made.
		pick(poi.getPosition(), poi.getName());
		return true;
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		TipTools.dismissProgressDialog();
		if (result == null || result.getLocation() == null) {
			TipTools.shortToast(this, R.string.tip_map_not_found);
			return;
		}
		// The search text, read again when the answer arrives, names the found point instead of an
		// address.
		pick(result.getLocation(), mEditSearch.getText().toString().trim());
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Only the answer for the current pick names it; older answers are dropped.
		LatLng at = result == null ? null : result.getLocation();
		// Coordinates are compared exactly. mName != null drops the answer once a POI or search
		// has already named the point.
		if (at == null || mPoint == null || mName != null
				|| at.latitude != mPoint.latitude || at.longitude != mPoint.longitude) {
			return;
		}
		// The city is kept even when the address is empty, so later searches are still narrowed.
		if (result.getAddressDetail() != null) {
			mCity = result.getAddressDetail().city;
		}
		if (!TextUtils.isEmpty(result.getAddress())) {
			mName = result.getAddress();
			mTvPlace.setText(mName);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The MapView has to follow the activity's resume and pause.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stopping the client here covers the case where no fix arrived, so a late fix cannot
		// reach pick after the map view is destroyed.
		mLocClient.stop();
		mSearch.destroy();
		mMapView.onDestroy();
		super.onDestroy();
	}
}
