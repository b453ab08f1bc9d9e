// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.route.RoutePlanSearch): a driving
// search answers, on the main thread, with one line whose distance is the great-circle distance
// and whose duration is that distance driven at a fixed town speed.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanSearch {

	/** Town driving speed used for the duration. */
	public static final double TOWN_SPEED_KMH = 30.0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener mListener;
	private boolean mDestroyed;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		mListener = listener;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		double metres = DistanceUtil.getDistance(option.mFrom.getLocation(), option.mTo.getLocation());
		int seconds = (int) Math.round(metres / (TOWN_SPEED_KMH / 3.6));
		List<DrivingRouteLine> lines = new ArrayList<DrivingRouteLine>(1);
		lines.add(new DrivingRouteLine((int) Math.round(metres), seconds));
		final DrivingRouteResult result = new DrivingRouteResult();
		result.mRouteLines = lines;
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDestroyed && mListener != null) {
					mListener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		mDestroyed = true;
	}
}
