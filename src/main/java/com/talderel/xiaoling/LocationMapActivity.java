/*
 * Shows a single place on a Baidu map with a marker. When the intent's Location carries nonzero
 * latitude and longitude, the marker is placed directly. Otherwise the place name and city are
 * geocoded while a progress dialog shows, and onGetGeoCodeResult either places the marker or
 * reports that nothing was found. The MapView follows the activity lifecycle through onResume,
 * onPause and onDestroy.
 */
package com.talderel.xiaoling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.view.TitleBar;

public class LocationMapActivity extends	BaseActivity implements OnGetGeoCoderResultListener, TitleBar.OnBackBtnClickListener{
	
	/**
	 * Private, so callers go through actionStart to supply the Location.
	 */
	private static final String KEY_LOCATION = "key_location";
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private GeoCoder mSearch = null;
	
	private TitleBar mTitlebar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_map);
		
		Location location = getIntent().getParcelableExtra(KEY_LOCATION);
		
		// Must run before the geocode branch below, because it creates mSearch and registers this
		// activity as its result listener.
		initUI();
		
		if (location != null && location.name != null) {
			mTitlebar.setTitle(location.name);
		}
		
		// A latitude or longitude of exactly 0 counts as missing, so such a point is geocoded from
		// its name and city instead.
		if (location != null && location.latitude != 0 && location.longitude != 0) {
			LatLng desc = new LatLng(location.latitude, location.longitude);
			addPin(desc);
		}else {
			// Dismissed in onGetGeoCodeResult, which handles both found and not-found results.
			TipTools.showProgressDialog(this);
			
			// 第一步，创建地理编码检索参数；
			GeoCodeOption coedOption = new GeoCodeOption();
			coedOption.address(location.name);
			coedOption.city(location.city);

			// 第二步，发起地理编码请求
			mSearch.geocode(coedOption);
			
		}
	}
	
	private void initUI() {
		
		mTitlebar = (TitleBar) findViewById(R.id.titleBar1);
		mTitlebar.setBackBtnClickListener(this);
		
		mMapView = (MapView) findViewById(R.id.mapview_locationmap);
		mBaiduMap = mMapView.getMap();
		
		mBaiduMap.setMyLocationEnabled(true);
		
		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
	}

	/**
	 * 启动本Activity
	 * 
	 * @param context
	 * @param location 某地址
	 */
	public static void actionStart(Context context, Location location) {
		Intent i = new Intent(context, LocationMapActivity.class);
		i.putExtra(KEY_LOCATION, location);
		context.startActivity(i);
	}

	/**
	 * Only forward geocoding is requested here, so this callback has nothing to do.
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {
	}
	
	/*
	 * 输入地址得到经纬度
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		
		TipTools.dismissProgressDialog();
		
		LatLng location = null;
		
		// A missing result and a result without coordinates both fall through to the "not found"
		// toast.
		if (result != null) {
			
			location = result.getLocation();
			
			if (location != null) {
				addPin(location);
			}
		}
		
		if (location == null) {
			TipTools.shortToast(this, "没有找到地址…");
		}

	}

	/**
	 * Animates the map to the point at zoom level 16 and adds a marker with the icon_marka
	 * drawable; each call adds another marker without removing earlier ones.
	 */
	private void addPin(LatLng location) {
		
		//定位
		MapStatusUpdate mapStatus = MapStatusUpdateFactory.newLatLngZoom(location, 16);
		mBaiduMap.animateMapStatus(mapStatus);
		
		//大头针
		OverlayOptions options = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka));
		mBaiduMap.addOverlay(options);
	}

	@Override
	public void onBackBtnClickListener() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Baidu MapView needs the activity's resume and pause forwarded so it resumes and
		// pauses its own rendering.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the geocoder, then the map view, both before super.onDestroy.
		mSearch.destroy();
		mMapView.onDestroy();
		super.onDestroy();
	}
	
	
}
