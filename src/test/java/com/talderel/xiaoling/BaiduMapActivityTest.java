/*
 * Puts the device at fixed coordinates with MainScreenTest.deviceAt and feeds the shadow geocoder
 * set addresses, then opens BaiduMapActivity three times. The first run accepts the device's own
 * place, the second takes a searched place and then a tapped point that has no address, and the
 * third leaves with back. Each run reads the result code and the Location parcel stored under
 * KEY_LOCATION.
 */
package com.talderel.xiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.talderel.xiaoling.model.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Locale;

/** The place picker returns a named place with its coordinates, or nothing when left. */
@RunWith(RobolectricTestRunner.class)
public class BaiduMapActivityTest {

	@Test
	public void okReturnsTheNamedPlaceAndBackReturnsNothing() {
		// The device position becomes the picker's starting place.
		MainScreenTest.deviceAt(39.9087, 116.3975);
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, "北京市东城区天安门广场");
		address.setLocality("北京市");
		// Reverse lookup of that position returns this address line, which names the place.
		shadowOf(GeoCoder.getGeocoder()).setFromLocation(Collections.singletonList(address));

		final BaiduMapActivity map = Robolectric.buildActivity(BaiduMapActivity.class).setup().get();
		TestSupport.waitFor(() -> "北京市东城区天安门广场".equals(
				((TextView) map.findViewById(R.id.tv_baidumap_place)).getText().toString()));
		// The confirm button is found by id 1.
		map.findViewById(1).performClick();
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		Location place = shadowOf(map).getResultIntent().getParcelableExtra(BaiduMapActivity.KEY_LOCATION);
		assertEquals("北京市东城区天安门广场", place.name);
		// A tolerance of 1e-9 means the coordinates must come back unchanged.
		assertEquals(39.9087, place.latitude, 1e-9);
		assertEquals(116.3975, place.longitude, 1e-9);

		// a searched place, then a tapped point with no address: it goes back under its coordinates
		Address found = new Address(Locale.CHINA);
		found.setLatitude(39.9375);
		found.setLongitude(116.3867);
		// The searched name resolves to these coordinates.
		shadowOf(GeoCoder.getGeocoder()).setFromLocation(Collections.singletonList(found));
		final BaiduMapActivity searched = Robolectric.buildActivity(BaiduMapActivity.class).setup().get();
		((EditText) searched.findViewById(R.id.edit_baidumap_search)).setText("恭王府");
		searched.findViewById(R.id.btn_baidumap_search).performClick();
		TestSupport.waitFor(() -> "恭王府".equals(
				((TextView) searched.findViewById(R.id.tv_baidumap_place)).getText().toString()));
		// An empty list makes the later tapped point have no address.
		shadowOf(GeoCoder.getGeocoder()).setFromLocation(Collections.<Address>emptyList());
		((MapView) searched.findViewById(R.id.mapview_baidumap)).getMap().getOnMapClickListener()
				.onMapClick(new LatLng(39.95, 116.4));
		searched.findViewById(1).performClick();
		place = shadowOf(searched).getResultIntent().getParcelableExtra(BaiduMapActivity.KEY_LOCATION);
		// With no address, the name is the coordinates at five decimals: 39.95 and 116.4 give
		// "39.95000,116.40000".
		assertEquals("39.95000,116.40000", place.name);
		// The returned point is the tapped one, not the searched place.
		assertEquals(39.95, place.latitude, 1e-9);

		BaiduMapActivity left = Robolectric.buildActivity(BaiduMapActivity.class).setup().get();
		left.findViewById(R.id.btn_back).performClick();
		assertTrue(left.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
		// Leaving with back sets no result intent at all.
		assertNull(shadowOf(left).getResultIntent());
	}
}
