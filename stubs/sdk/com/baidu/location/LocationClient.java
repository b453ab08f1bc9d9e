// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient): reads Android's
// LocationManager (last known GPS fix, else network fix) and hands the result to its listeners on
// the main thread, again every scan span while started.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;
	private BDLocation mLastLocation;

	private final Runnable mScanRunnable = new Runnable() {
		public void run() {
			deliver();
			if (mStarted && mOption.getScanSpan() >= 1000) {
				mHandler.postDelayed(this, mOption.getScanSpan());
			}
		}
	};

	private final Runnable mRequestRunnable = new Runnable() {
		public void run() {
			deliver();
		}
	};

	public LocationClient(Context context) {
		mContext = context;
		SDKInitializer.initialize(context);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mHandler.post(mScanRunnable);
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mScanRunnable);
		mHandler.removeCallbacks(mRequestRunnable);
	}

	public boolean isStarted() {
		return mStarted;
	}

	/** Asks for one fix now; only while started. */
	public void requestLocation() {
		if (mStarted) {
			mHandler.post(mRequestRunnable);
		}
	}

	/** The last fix handed to the listeners, null before the first one. */
	public BDLocation getLastKnownLocation() {
		return mLastLocation;
	}

	private void deliver() {
		BDLocation location = readLocation();
		if (location != null) {
			mLastLocation = location;
		}
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(location);
		}
	}

	private BDLocation readLocation() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location fix = null;
		try {
			fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (fix == null) {
				fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			// no location permission: same as no fix
		} catch (IllegalArgumentException e) {
			// provider missing on this device
		}
		if (fix == null) {
			return null;
		}
		BDLocation location = new BDLocation();
		location.setLatitude(fix.getLatitude());
		location.setLongitude(fix.getLongitude());
		return location;
	}
}
