/*
 * Checks MyLingsActivity's four bottom tabs, logged out and logged in. Logged out, each tab after
 * the first should raise the login dialog and leave the events page showing. Logged in, each tab
 * should show its own title with exactly one visible fragment, and only the events tab keeps the
 * city spinner area. The second test also checks that actionStart reopens the same activity on the
 * my-lings tab and that back goes to the home screen without finishing.
 */
package com.talderel.xiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.talderel.xiaoling.module.AccountModule;
import com.talderel.xiaoling.utility.UserConfig;

import io.rong.imkit.RongIM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


/** The main tabs with the login gate, the city spinner, actionStart and back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** A device fix, as the stand-in LocationClient reads it. */
	public static void deviceAt(double lat, double lng) {
		Context app = RuntimeEnvironment.getApplication();
		// Grants fine location so that the last known GPS fix set below can be read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Registers a fresh number through the app's AccountModule, which saves the session. */
	static String login() {
		// Registering also logs in, so the session is saved for the new number.
		String mobile = LingsFixture.newMobile();
		LingsFixture.register(mobile);
		return mobile;
	}

	private static String title(MyLingsActivity a) {
		return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
	}

	/**
	 * Clicks the bottom bar child at the index, then idles the main looper so the click's work
	 * runs before the assertions.
	 */
	private static void tab(MyLingsActivity a, int index) {
		((ViewGroup) a.findViewById(R.id.tf_myling_bottom_tab)).getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean loginAsked() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing dialog whose message is exactly the login prompt counts; the "" + keeps a
		// null message from throwing.
		return d != null && d.isShowing() && "您还没有登录，现在去登录吗？".equals("" + shadowOf(d).getMessage());
	}

	@Test
	public void loggedOutOnlyTheEventsTabOpensAndItsSpinnerHoldsTheCities() {
		TestSupport.server();
		MyLingsActivity a = Robolectric.buildActivity(MyLingsActivity.class).setup().get();
		// The spinner is the first child of the left header area.
		final Spinner spinner = (Spinner) ((ViewGroup) a.findViewById(R.id.layout_view_left)).getChildAt(0);
		TestSupport.waitFor(() -> spinner.getAdapter() != null);
		// Four cities are expected, the first being the one at index 0.
		assertEquals(4, spinner.getAdapter().getCount());
		assertEquals("北京", spinner.getAdapter().getItem(0).toString());
		assertEquals(a.getString(R.string.title_activity_myling_event), title(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_view_left).getVisibility());

		for (int i = 1; i < 4; i++) {
			tab(a, i);
			assertTrue(loginAsked());
			// Dismissing before the next tab makes the next check see only the dialog raised by
			// that click.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			assertEquals(a.getString(R.string.title_activity_myling_event), title(a));
		}
		// The refused tabs added no fragments of their own.
		assertEquals(1, a.getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void loggedInEachTabShowsItsPageAndActionStartAndBackBehave() {
		login();
		final UserConfig config = UserConfig.getInstance(RuntimeEnvironment.getApplication());
		ActivityController<MyLingsActivity> c = Robolectric.buildActivity(MyLingsActivity.class).setup();
		MyLingsActivity a = c.get();
		// RongCloud was initialised: the token was fetched and the connection made for this user.
		TestSupport.waitFor(() -> config.getRongToken() != null
				&& config.getRongToken().equals(RongIM.getInstance().getCurrentUserId()));

		int[] titles = {R.string.title_activity_myling_event, R.string.title_activity_myling_myling,
				R.string.title_activity_myling_templates, R.string.title_activity_myling_personal};
		// Walks the tabs backwards, so the events tab is entered last, after the others have been
		// created.
		for (int i = 3; i >= 0; i--) {
			tab(a, i);
			assertFalse(loginAsked());
			assertEquals(a.getString(titles[i]), title(a));
			// The left area holding the spinner is visible only on the events tab.
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, a.findViewById(R.id.layout_view_left).getVisibility());
			int visible = 0;
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				if (f != null && f.isVisible()) visible++;
			}
			assertEquals(1, visible);
		}

		// actionStart is expected to start MyLingsActivity again; the controller delivers that
		// intent to the existing instance.
		MyLingsActivity.actionStart(a, MyLingsActivity.INDEX_MYLINGS);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(MyLingsActivity.class.getName(), started.getComponent().getClassName());
		c.newIntent(started);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.title_activity_myling_myling), title(a));

		// Back is consumed and launches the home screen, leaving the activity running.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent home = shadowOf(a).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(a.isFinishing());
	}
}
