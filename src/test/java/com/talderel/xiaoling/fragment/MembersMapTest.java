/*
 * Drives the map page of LingStatusActivity (index 2) for a ling whose members were registered
 * against the stub server. Each member logs in, accepts, and uploads a position together with its
 * driving distance. The host then logs in and opens the page. The tests check how members are
 * banded by distance, the map overlays, the member dialogs for urging, calling and locating,
 * marker taps and the map-range checkbox. Members reported at zero coordinates count as having no
 * fix, and the map stays on the place.
 */
package com.talderel.xiaoling.fragment;

import static com.talderel.xiaoling.LingsFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.talderel.xiaoling.LingStatusActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.TestSupport;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.LingPosition;
import com.talderel.xiaoling.model.Position;
import com.talderel.xiaoling.module.LingModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MembersMapTest {

	/** The member accepts and uploads a fix and its distance to the ling. */
	private static void arrive(String mobile, int lingId, double lat, double lng, int metres) {
		// Logging in first makes both requests count for this member and not for whoever was
		// logged in before.
		login(mobile);
		LingModule m = new LingModule(RuntimeEnvironment.getApplication());
		// A shared counter for both callbacks; waiting for 2 keeps the next login from switching
		// accounts while a request is still in flight.
		final int[] done = {0};
		m.updateLingStatus(lingId, LingModule.STATUS_ACCEPT, new ApiCallback() {
			public void onUpadateLingStatusComplete(boolean ok, String err) { done[0]++; }
		});
		LingPosition lp = new LingPosition();
		lp.lingId = lingId;
		lp.distanceDrive = metres;
		// Driving time is derived from the distance: 2000 m gives 250, which the map later shows
		// as 4 minutes.
		lp.driveTime = metres / 8;
		m.uploadPositions(Arrays.asList(new Position(lat, lng, 0)), Arrays.asList(lp), new ApiCallback() {
			public void onUploadPosComplete(boolean ok) { done[0]++; }
		});
		TestSupport.waitFor(() -> done[0] == 2);
	}

	private static View member(LingStatusActivity a, int bandId) {
		// The first entry in a band's member list; null when the band is empty.
		return ((ViewGroup) a.findViewById(bandId).findViewById(R.id.ll_maplist_members)).getChildAt(0);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Dialog tapMember(LingStatusActivity a, int bandId) {
		member(a, bandId).performClick();
		// A tap on a member opens its dialog, which the caller reads back through the latest shown
		// dialog.
		return ShadowDialog.getLatestDialog();
	}

	private static LingStatusActivity mapOf(int id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LingStatusActivity.class)
				.putExtra(LingStatusActivity.KEY_LING, mine(id)).putExtra(LingStatusActivity.KEY_INDEX, 2);
		final LingStatusActivity a = Robolectric.buildActivity(LingStatusActivity.class, i).setup().get();
		// The switcher only becomes visible once the members have loaded, so it marks the page as
		// ready.
		TestSupport.waitFor(() -> a.findViewById(R.id.iv_frag_map_switcher).getVisibility() == View.VISIBLE);
		return a;
	}

	private static double targetLatitude(LingStatusActivity a) {
		// The latitude the map was last moved to, read from the status update the map holds.
		return ((MapView) a.findViewById(R.id.map_maploc)).getMap().getMapStatusUpdate().getTarget().latitude;
	}

	/** One or several members without a fix (zero coordinates) leave the map on the place, locating one too. */
	@Test
	public void membersWithoutAFixLeaveTheMapOnThePlace() {
		TestSupport.server();
		String one = newMobile(), two = newMobile(), host = newMobile();
		for (String m : new String[] {one, two, host}) register(m);
		int id = send(ling("路上", -600, 3600, one, two));
		arrive(one, id, 0, 0, 100);
		login(host);
		// 30.25 is where the map sits on the place itself; one member without a fix does not move
		// it.
		assertEquals(30.25, targetLatitude(mapOf(id)), 1e-6);
		arrive(two, id, 0, 0, 100);
		login(host);
		LingStatusActivity a = mapOf(id);
		assertEquals(30.25, targetLatitude(a), 1e-6);
		// A member 100 m away sits in the arrived band; locating it must still leave the map on
		// the place.
		tapMember(a, R.id.incl_maplist_arrived).findViewById(R.id.iv_dialog_location).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(30.25, targetLatitude(a), 1e-6);
	}

	@Test
	public void listsBandsAndUrgesCallsAndLocatesMembers() {
		TestSupport.server();
		String far = newMobile(), mid = newMobile(), near = newMobile(), host = newMobile();
		for (String m : new String[] {far, mid, near, host}) register(m);
		final int id = send(ling("路上", -600, 3600, far, mid, near));
		// Distances of 6000, 2000 and 200 m place the three members in the far, middle and arrived
		// bands.
		arrive(far, id, 30.30, 120.20, 6000);
		arrive(mid, id, 30.26, 120.16, 2000);
		arrive(near, id, 30.2501, 120.1501, 200);
		login(host);

		Intent i = new Intent(RuntimeEnvironment.getApplication(), LingStatusActivity.class)
				.putExtra(LingStatusActivity.KEY_LING, mine(id)).putExtra(LingStatusActivity.KEY_INDEX, 2);
		final LingStatusActivity a = Robolectric.buildActivity(LingStatusActivity.class, i).setup().get();
		TestSupport.waitFor(() -> a.findViewById(R.id.iv_frag_map_switcher).getVisibility() == View.VISIBLE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("> 6.0公里", text(a.findViewById(R.id.incl_maplist_maxDistance), R.id.tv_maplist_distance));
		assertEquals("> 2.0公里", text(a.findViewById(R.id.incl_maplist_midDistance), R.id.tv_maplist_distance));
		// No member falls in the near band, so its list is empty.
		assertNull(member(a, R.id.incl_maplist_minDistance));
		// Only the member 200 m away counts as arrived.
		assertEquals("抵达\n1人", text(a.findViewById(R.id.incl_maplist_arrived), R.id.tv_maplist_distance));
		BaiduMap map = ((MapView) a.findViewById(R.id.map_maploc)).getMap();
		// One marker for the place and one for each of the three members.
		assertEquals(4, map.getOverlays().size()); // the place and three members

		tapMember(a, R.id.incl_maplist_maxDistance).findViewById(R.id.iv_dialog_urge).performClick();
		TestSupport.waitFor(() -> "催令成功！".equals(ShadowToast.getTextOfLatestToast()));

		Dialog call = tapMember(a, R.id.incl_maplist_midDistance);
		call.findViewById(R.id.iv_dialog_phone).performClick();
		Dialog phone = ShadowDialog.getLatestDialog();
		// The phone dialog shows the middle member's mobile, and its call button starts
		// ACTION_CALL on that number.
		assertEquals(mid, text(phone.getWindow().getDecorView(), R.id.tv_dialog_mobileNum));
		phone.findViewById(R.id.btn_dialog_callPhone).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + mid, dial.getDataString());

		// the first locate shows that member, the switcher goes back to the list, a second locate
		tapMember(a, R.id.incl_maplist_midDistance).findViewById(R.id.iv_dialog_location).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.findViewById(R.id.map_maploc).isShown());
		assertFalse(a.findViewById(R.id.incl_maplist_arrived).isShown());
		// Locating the middle member switches to the map, which is fitted so that its northeast
		// corner is that member's latitude, 30.26, north of the place.
		assertEquals(30.26, map.getMapStatusUpdate().getBounds().northeast.latitude, 1e-6);
		a.findViewById(R.id.iv_frag_map_switcher).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.findViewById(R.id.incl_maplist_arrived).isShown());
		assertFalse(a.findViewById(R.id.map_maploc).isShown());
		tapMember(a, R.id.incl_maplist_maxDistance).findViewById(R.id.iv_dialog_location).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// After going back to the list, a second locate moves the bounds to the far member at
		// 30.30.
		assertEquals(30.30, map.getMapStatusUpdate().getBounds().northeast.latitude, 1e-6);

		Marker midMarker = null;
		for (Overlay o : map.getOverlays()) {
			// Every overlay in this test is a marker, so the cast always holds; the middle member
			// is found by its exact latitude.
			Marker mk = (Marker) o;
			if (mk.getPosition().latitude == 30.26) midMarker = mk;
		}
		map.getOnMarkerClickListener().onMarkerClick(midMarker);
		// A marker tap shows that member's distance and driving time and fits the map to it.
		assertEquals("2.0公里/4分钟", ((TextView) a.findViewById(R.id.tv_maploc_timeDist)).getText().toString());
		assertEquals(30.26, map.getMapStatusUpdate().getBounds().northeast.latitude, 1e-6);
		((CheckBox) a.findViewById(R.id.chkbox_maploc_mapRange)).setChecked(true);
		// Checking the range box keeps the bounds on the tapped member.
		assertEquals(30.26, map.getMapStatusUpdate().getBounds().northeast.latitude, 1e-6);
		((CheckBox) a.findViewById(R.id.chkbox_maploc_mapRange)).setChecked(false);
		// Unchecking widens the bounds to take in the far member at 30.30, the northernmost fix.
		assertEquals(30.30, map.getMapStatusUpdate().getBounds().northeast.latitude, 1e-6);
	}
}
