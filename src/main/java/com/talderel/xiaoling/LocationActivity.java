package com.talderel.xiaoling;

import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.module.RongModule;

import io.rong.imkit.RongIM;
import io.rong.message.LocationMessage;

/**
 * The chat's location picker (started by RongModule.onStartLocation): the place picked as in
 * BaiduMapActivity goes to the IM kit's waiting callback as a location message; leaving without
 * a pick reports a failure.
 */
public class LocationActivity extends BaiduMapActivity {

	@Override
	protected int getTitleRes() {
		return R.string.title_activity_location;
	}

	@Override
	protected void onPlacePicked(Location location) {
		RongIM.LocationProvider.LocationCallback callback = takeCallback();
		if (callback != null) {
			callback.onSuccess(LocationMessage.obtain(location.latitude, location.longitude, location.name, null));
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Still set only when no place was sent.
		RongIM.LocationProvider.LocationCallback callback = takeCallback();
		if (callback != null) {
			callback.onFailure("cancelled");
		}
		super.onDestroy();
	}

	/** The waiting callback, answered once. */
	private RongIM.LocationProvider.LocationCallback takeCallback() {
		RongModule module = RongModule.getInstance(getApplicationContext());
		RongIM.LocationProvider.LocationCallback callback = module.getLastLocationCallback();
		module.setLastLocationCallback(null);
		return callback;
	}
}
