// Stand-in for the Baidu map SDK's initializer (com.baidu.mapapi.SDKInitializer): keeps the
// application Context that the search stand-ins (GeoCoder) need.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context sContext;

	public static void initialize(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Null until initialize, a LocationClient or a MapView has been created. */
	public static Context getContext() {
		return sContext;
	}
}
