/*
 * Runs the events tab of MyLingsActivity against the stub server, with a faked device fix and a
 * shadowed Baidu geocoder that reports a chosen city. startLocatedIn must run before the checks,
 * since it sets the mActivity and mList fields they read. The tests wait on the spinner and the
 * row count, then page with onPullUpToRefresh and onPullDownToRefresh. Real spinner selection is
 * turned on before each test and cleared after it.
 */
package com.talderel.xiaoling.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.baidu.mapapi.search.geocode.GeoCoder;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talderel.xiaoling.EventDetailActivity;
import com.talderel.xiaoling.MainScreenTest;
import com.talderel.xiaoling.MyLingsActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.TestSupport;
import com.talderel.xiaoling.model.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

/** The events of the located city, other cities, paging, the empty page and a tap. */
@RunWith(RobolectricTestRunner.class)
public class EventsListFragmentTest {

	private MyLingsActivity mActivity;
	private ListView mList;

	/**
	 * Device fix and reverse-geocoded city, then the main screen. As on a device, the city list
	 * answers before the first fix: the answer is let into the main queue before the fragment starts.
	 */
	private void startLocatedIn(String city) throws Exception {
		// Points the app's hosts at the stub server through system properties before the activity
		// exists.
		TestSupport.server();
		MainScreenTest.deviceAt(31.23, 121.47);
		Address address = new Address(Locale.CHINA);
		address.setLocality(city);
		// The geocoder returns one address whose locality is the given city, so the fragment sees
		// that city as the located one.
		shadowOf(GeoCoder.getGeocoder()).setFromLocation(Collections.singletonList(address));

		// Only create runs at first, and the queue size right after it is the baseline to wait
		// against.
		ActivityController<MyLingsActivity> c = Robolectric.buildActivity(MyLingsActivity.class).create();
		ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
		int size = queue.internalGetSize();
		// Polls up to 500 times, 20 ms apart (about ten seconds), until the city-list answer lands
		// in the main queue; the extra 200 ms lets it settle before start runs, matching a device
		// where the list arrives before the first fix.
		for (int i = 0; i < 500 && queue.internalGetSize() == size; i++) Thread.sleep(20);
		Thread.sleep(200);
		mActivity = c.start().postCreate(null).resume().visible().get();
		mList = ((PullToRefreshListView) mActivity.findViewById(R.id.ptrl_frag_events)).getRefreshableView();
	}

	/** The spinner tells its listener only as Android does (after layout), not again on each setSelection. */
	@Before
	public void realSpinner() {
		// The property is read when the spinner is set up, so it has to be in place before
		// startLocatedIn builds the activity.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void defaultSpinner() {
		// Cleared so that later test classes get Robolectric's default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private int events() {
		// The pull-to-refresh list adds header and footer views to its adapter count; subtracting
		// them leaves only event rows.
		return mList.getAdapter().getCount() - mList.getHeaderViewsCount() - mList.getFooterViewsCount();
	}

	private Spinner spinner() {
		return (Spinner) ((ViewGroup) mActivity.findViewById(R.id.layout_view_left)).getChildAt(0);
	}

	@Test
	public void locatedCityLoadsItsEventsOtherCitiesAndPagesFollow() throws Exception {
		startLocatedIn("上海市");
		// The located city is found in the list at position 1, and its events fill three rows.
		TestSupport.waitFor(() -> spinner().getAdapter() != null && spinner().getSelectedItemPosition() == 1 && events() == 3);

		spinner().setSelection(0);
		TestSupport.waitFor(() -> events() == 10);
		EventsListFragment fragment = (EventsListFragment) mActivity.getSupportFragmentManager()
				.findFragmentByTag("xiaoling.fragment.EventsFragment");
		PullToRefreshListView ptr = (PullToRefreshListView) mActivity.findViewById(R.id.ptrl_frag_events);
		fragment.onPullUpToRefresh(ptr);
		TestSupport.waitFor(() -> events() == 13);
		fragment.onPullUpToRefresh(ptr);
		TestSupport.waitFor(() -> "没有更多了！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(13, events());
		// Per the call's own comment, city 0 has all 22 events, so the next pull-up fetches the
		// following 10: 10 + 10 = 20, not 22.
		fragment.changeCity(0); // all 22 events: the second page is the next 10, not 12
		TestSupport.waitFor(() -> events() == 10);
		fragment.onPullUpToRefresh(ptr);
		TestSupport.waitFor(() -> events() >= 20);
		assertEquals(20, events());
		// Pulling down starts again from the first page, dropping back to 10 rows.
		fragment.onPullDownToRefresh(ptr);
		TestSupport.waitFor(() -> events() == 10);

		// Position 1 holds event 101, the first event of the page, and the tap passes it to
		// EventDetailActivity as a parcelable extra.
		mList.performItemClick(null, 1, 0);
		Intent detail = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(101, ((Event) detail.getParcelableExtra("key_event")).eventId);
	}

	@Test
	public void aCityOutsideTheListLeavesTheFirstCity() throws Exception {
		// A city missing from the list leaves the spinner at 0, and that city's first page of 10
		// loads.
		startLocatedIn("杭州市");
		TestSupport.waitFor(() -> spinner().getAdapter() != null && events() == 10);
		assertEquals(0, spinner().getSelectedItemPosition());
		assertEquals(101, ((Event) mList.getItemAtPosition(1)).eventId);
	}
}
