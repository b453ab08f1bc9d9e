// Stand-in for the Rong IM SDK (io.rong.message.LocationMessage): a place sent in a chat.
package io.rong.message;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:LBSMsg", flag = MessageTag.ISCOUNTED)
public class LocationMessage extends MessageContent {

	private final double mLat;
	private final double mLng;
	private final String mPoi;
	private final Uri mImgUri;

	private LocationMessage(double lat, double lng, String poi, Uri imgUri) {
		mLat = lat;
		mLng = lng;
		mPoi = poi;
		mImgUri = imgUri;
	}

	/** imgUri (a map picture of the place) may be null. */
	public static LocationMessage obtain(double lat, double lng, String poi, Uri imgUri) {
		return new LocationMessage(lat, lng, poi, imgUri);
	}

	public double getLat() {
		return mLat;
	}

	public double getLng() {
		return mLng;
	}

	@Override
	public byte[] encode() {
		try {
			JSONObject json = new JSONObject();
			json.put("latitude", mLat);
			json.put("longitude", mLng);
			json.put("poi", mPoi);
			if (mImgUri != null) {
				json.put("imgUri", mImgUri.toString());
			}
			return json.toString().getBytes("UTF-8");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
