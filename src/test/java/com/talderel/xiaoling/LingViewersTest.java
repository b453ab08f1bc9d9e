/*
 * Exercises the app's viewing screens under Robolectric: the location map, the photo viewer, the
 * review web page and the arrival summary, plus the server-rendered event pages. The helpers
 * place, photo and review each build one activity from an Intent carrying a single extra, then
 * hand back the view or activity under test. Tests that need data create users and lings through
 * LingsFixture against the stub server. They wait with TestSupport.waitFor for the asynchronous
 * ApiCallback to fire before asserting. In the summary test, the invitees record their arrivals
 * before the host logs back in and fetches the summary.
 */
package com.talderel.xiaoling;

import static com.talderel.xiaoling.LingsFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.ArrivedModel;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.FileTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LingViewersTest {

	/**
	 * Launches LocationMapActivity with the location under "key_location" and returns the map
	 * inside its MapView, so callers can inspect the overlays and map status the activity set up.
	 */
	private static BaiduMap place(Location location) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LocationMapActivity.class).putExtra("key_location", location);
		return ((MapView) Robolectric.buildActivity(LocationMapActivity.class, i).setup().get()
				.findViewById(R.id.mapview_locationmap)).getMap();
	}

	@Test
	public void placeIsPinnedByCoordinatesOrByItsGeocodedName() {
		// With nonzero coordinates the marker is expected at the given latitude at once, with no
		// geocoding wait.
		BaiduMap byPoint = place(new Location("西湖", 30.25, 120.15));
		assertEquals(30.25, ((Marker) byPoint.getOverlays().get(0)).getPosition().latitude, 1e-9);
		Address a = new Address(Locale.CHINA);
		a.setLatitude(39.9);
		a.setLongitude(116.4);
		// Primes the geocoder shadow with one result at 39.9, 116.4; the next place, given
		// coordinates 0, 0, is expected to be resolved by name through it.
		shadowOf(GeoCoder.getGeocoder()).setFromLocation(Arrays.asList(a));
		final BaiduMap byName = place(new Location("天安门", 0, 0));
		// Geocoding answers asynchronously, so the marker appears later; this waits until exactly
		// one overlay exists.
		TestSupport.waitFor(() -> byName.getOverlays().size() == 1);
		assertEquals(116.4, ((Marker) byName.getOverlays().get(0)).getPosition().longitude, 1e-9);
		// Besides the marker, the map is expected to be centred on the geocoded point.
		assertEquals(39.9, byName.getMapStatusUpdate().getTarget().latitude, 1e-9);
	}

	/**
	 * Opens PhotoWatchActivity for the URL and drains the main looper so posted work runs. It then
	 * returns the pager's first page as an ImageView.
	 */
	private static ImageView photo(String url) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotoWatchActivity.class).putExtra("key_photoUrl", url);
		PhotoWatchActivity a = Robolectric.buildActivity(PhotoWatchActivity.class, i).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (ImageView) ((ViewGroup) a.findViewById(R.id.vp_photowatch)).getChildAt(0);
	}

	@Test
	public void photoShowsTheLocalCopyFirstElseLoadsTheUrl() throws Exception {
		// Starts the stub server before registering; the upload is made as the logged-in user.
		TestSupport.server();
		register(newMobile());
		Context ctx = RuntimeEnvironment.getApplication();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40x30 PNG is sent as Base64 with no line wraps; the callback returns the server URL of
		// the stored copy.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// A one-element array lets the anonymous callback hand the URL back to the test.
		final String[] url = {null};
		new LingModule(ctx).uploadMedia(0, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), new ApiCallback() {
			public void onUploadMediaComplete(boolean ok, String err, String u) { url[0] = u; }
		});
		TestSupport.waitFor(() -> url[0] != null);
		final ImageView remote = photo(url[0]);
		TestSupport.waitFor(() -> remote.getDrawable() instanceof BitmapDrawable); // the stub server's bytes

		// Nothing is expected to answer on port 1 of the loopback address, so this image can only
		// come from the local file.
		String local = "http://127.0.0.1:1/media/local.jpg";
		// Writes the file at the path FileTool derives from this URL, before the viewer opens.
		FileOutputStream out = new FileOutputStream(new FileTool(ctx).getPhotoFilePath(local));
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A width of 20 tells the local 20x10 bitmap apart from the 40x30 upload.
		assertEquals(20, ((BitmapDrawable) photo(local).getDrawable()).getBitmap().getWidth());
	}

	/**
	 * Builds a minimal ling with id 42 and the given type, and opens LingReviewActivity on it via
	 * "key_ling".
	 */
	private static LingReviewActivity review(int type) {
		MyLingInfo ling = new MyLingInfo();
		ling.lingId = 42;
		ling.type = type;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LingReviewActivity.class).putExtra("key_ling", ling);
		return Robolectric.buildActivity(LingReviewActivity.class, i).setup().get();
	}

	@Test
	public void reviewLoadsTheLingOrEventPageOrShowsTheOfflinePanel() {
		// Type 0 is expected to load the ling review URL and type 1 the event review URL, both for
		// id 42.
		assertEquals(LingModule.getLingReviewUrl(42),
				shadowOf((WebView) review(0).findViewById(R.id.wv_lingReview)).getLastLoadedUrl());
		assertEquals(LingModule.getEventReviewUrl(42),
				shadowOf((WebView) review(1).findViewById(R.id.wv_lingReview)).getLastLoadedUrl());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the activity is expected to show the error panel instead of the
		// web content.
		shadowOf(cm).setActiveNetworkInfo(null);
		LingReviewActivity offline = review(0);
		assertEquals(View.VISIBLE, offline.findViewById(R.id.rlayout_network_wrong).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.flayout_ling_review).getVisibility());
		// The back button on the error panel finishes the activity.
		offline.findViewById(R.id.iv_lingreview_wrong_back).performClick();
		assertTrue(offline.isFinishing());
	}

	@Test
	public void eventAndReviewPagesOfASentLingShowItsTitle() throws Exception {
		register(newMobile());
		// The event runs from one to two hours ahead, and the fixture gives it event id 101.
		int id = send(event("湖边夜跑", 3600, 7200));
		for (String page : new String[] {LingModule.getEventUrl(id), LingModule.getEventReviewUrl(id), LingModule.getLingReviewUrl(id)}) {
			// Each page is fetched over plain HTTP; the "\\A" delimiter makes next() return the
			// whole body as one token.
			try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(page).openStream(), "UTF-8")) {
				assertTrue(page, in.useDelimiter("\\A").next().contains("<h1>湖边夜跑</h1>"));
			}
		}
	}

	@Test
	public void summaryListsTheArrivedWithFirstAndLast() {
		TestSupport.server();
		String first = newMobile(), second = newMobile(), late = newMobile(), host = newMobile();
		for (String m : new String[] {first, second, late, host}) register(m);
		// The ling started ten minutes ago and runs for an hour, so arriving falls inside it; the
		// third invitee never arrives.
		final int id = send(ling("到场", -600, 3600, first, second, late));
		for (String m : new String[] {first, second}) {
			// Each invitee logs in in turn, because the status update is recorded for whoever is
			// logged in.
			login(m);
			final boolean[] done = {false};
			new LingModule(RuntimeEnvironment.getApplication()).updateLingStatus(id, LingModule.STATUS_ARRIVE, new ApiCallback() {
				public void onUpadateLingStatusComplete(boolean ok, String err) { done[0] = ok; }
			});
			TestSupport.waitFor(() -> done[0]);
		}
		login(host);
		// The slots hold the arrived list, the first arrival and the last arrival from the
		// callback.
		final Object[] got = new Object[3];
		new LingModule(RuntimeEnvironment.getApplication()).getLingSummaryData(id, new ApiCallback() {
			public void onGetLingSummaryComplete(boolean ok, List<ArrivedModel> list, ArrivedModel f, ArrivedModel l, String e) {
				got[0] = list;
				got[1] = f;
				got[2] = l;
			}
		});
		TestSupport.waitFor(() -> got[0] != null);
		// Two invitees arrived: first is expected as the earliest and second as the last.
		assertEquals(2, ((List<?>) got[0]).size());
		assertEquals(first, ((ArrivedModel) got[1]).phoneNumber);
		assertEquals(second, ((ArrivedModel) got[2]).phoneNumber);
		// The avatar URL is expected to end in the user's account id.
		assertTrue(((ArrivedModel) got[1]).userImgUrl.endsWith("/" + ((ArrivedModel) got[1]).accountId));
	}
}
