// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.geocode.GeoCoder): hands the lookup
// on to android.location.Geocoder (off the main thread) and answers on the main thread. Needs the
// Context kept by SDKInitializer (set by SDKInitializer.initialize, a LocationClient or a MapView).
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoCoder {

	private static Geocoder sGeocoder;
	private static Context sGeocoderContext;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener mListener;
	private volatile boolean mDestroyed;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		String name = option.mAddress == null ? "" : option.mAddress;
		// The city goes in front unless the address already names it.
		if (!TextUtils.isEmpty(option.mCity) && !name.contains(option.mCity)) {
			name = option.mCity + name;
		}
		lookup(name, null, new Answer() {
			public void on(Address a) {
				GeoCodeResult result = new GeoCodeResult();
				if (a != null) {
					result.mLocation = new LatLng(a.getLatitude(), a.getLongitude());
				}
				mListener.onGetGeoCodeResult(result);
			}
		});
		return true;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng point = option.mLocation;
		lookup(null, point, new Answer() {
			public void on(Address a) {
				ReverseGeoCodeResult result = new ReverseGeoCodeResult();
				result.mLocation = point;
				if (a != null) {
					result.mAddress = addressLine(a);
					ReverseGeoCodeResult.AddressComponent c = new ReverseGeoCodeResult.AddressComponent();
					c.city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
					result.mAddressDetail = c;
				}
				mListener.onGetReverseGeoCodeResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		mDestroyed = true;
	}

	private interface Answer {
		/** a is null when nothing was found. */
		void on(Address a);
	}

	/** Looks up name, or else point, and gives the first address to answer on the main thread. */
	private void lookup(final String name, final LatLng point, final Answer answer) {
		final Geocoder geocoder = getGeocoder();
		if (geocoder == null) {
			post(answer, null);
			return;
		}
		if (Build.VERSION.SDK_INT >= 33) {
			Geocoder.GeocodeListener listener = new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> addresses) {
					post(answer, addresses);
				}

				@Override
				public void onError(String errorMessage) {
					post(answer, null);
				}
			};
			if (name != null) {
				geocoder.getFromLocationName(name, 1, listener);
			} else {
				geocoder.getFromLocation(point.latitude, point.longitude, 1, listener);
			}
			return;
		}
		new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				try {
					post(answer, name != null ? geocoder.getFromLocationName(name, 1)
							: geocoder.getFromLocation(point.latitude, point.longitude, 1));
				} catch (IOException e) {
					post(answer, null);
				}
			}
		}).start();
	}

	/**
	 * The one android Geocoder all lookups go through (tests can give it answers), made for the
	 * SDKInitializer Context; null while there is none.
	 */
	public static synchronized Geocoder getGeocoder() {
		Context context = SDKInitializer.getContext();
		if (context == null) {
			return null;
		}
		if (sGeocoder == null || sGeocoderContext != context) {
			sGeocoder = new Geocoder(context, Locale.CHINA);
			sGeocoderContext = context;
		}
		return sGeocoder;
	}

	private void post(final Answer answer, List<Address> addresses) {
		final Address a = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDestroyed && mListener != null) {
					answer.on(a);
				}
			}
		});
	}

	private static String addressLine(Address a) {
		return a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : a.getFeatureName();
	}
}
