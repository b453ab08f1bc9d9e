// Stand-in for the Baidu location SDK (com.baidu.location.BDLocationListener).
package com.baidu.location;

public interface BDLocationListener {

	/** location is null when the device has no fix. */
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
