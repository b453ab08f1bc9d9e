/*
 * Tests RongModule's chat wiring through RongIM. Without a saved token, the main screen fetches
 * one, saves it and connects with it; with a saved token it connects directly. Connection is shown
 * by RongIM's current user id equalling the token. A ling's chat tab joins the group named by the
 * ling id and shows it. The location provider opens LocationActivity, whose map pick comes back
 * through the chat's LocationCallback.
 */
package com.talderel.xiaoling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.talderel.xiaoling.LingStatusActivity;
import com.talderel.xiaoling.LingsFixture;
import com.talderel.xiaoling.LocationActivity;
import com.talderel.xiaoling.MyLingsActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.TestSupport;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.utility.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.rong.imkit.RongIM;
import io.rong.message.LocationMessage;

@RunWith(RobolectricTestRunner.class)
public class RongModuleTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** With no saved token the main screen fetches one, saves it and connects with it. */
	@Test
	public void mainScreenFetchesSavesAndConnectsWithoutSavedToken() {
		TestSupport.server();
		LingsFixture.register(LingsFixture.newMobile());
		Robolectric.buildActivity(MyLingsActivity.class).setup();
		// Both must hold: a non-empty token was saved, and RongIM is connected with that same
		// token.
		TestSupport.waitFor(() -> !UserConfig.getInstance(app).getRongToken().isEmpty()
				&& UserConfig.getInstance(app).getRongToken().equals(RongIM.getInstance().getCurrentUserId()));
		// The module registers itself as RongIM's location provider when it connects.
		assertSame(RongModule.getInstance(app), RongIM.getLocationProvider());
	}

	@Test
	public void savedTokenIsUsedDirectly() {
		TestSupport.server();
		LingsFixture.register(LingsFixture.newMobile());
		// Saved before the activity is built so the module finds it on its first check.
		UserConfig.getInstance(app).putRongToken("saved-token");
		Robolectric.buildActivity(MyLingsActivity.class).setup();
		TestSupport.waitFor(() -> "saved-token".equals(RongIM.getInstance().getCurrentUserId()));
		// The saved token is kept, not replaced by a fetched one.
		assertEquals("saved-token", UserConfig.getInstance(app).getRongToken());
	}

	/** A ling's chat page joins its group and shows it; sending a location goes through LocationActivity. */
	@Test
	public void chatTabJoinsGroupAndLocationPickReachesTheCallback() {
		UserConfig.getInstance(app).putRongToken("saved-token");
		// Initialised directly, without the main screen, so the chat page has a connected RongIM.
		RongModule.getInstance(app).initRongCloud();
		MyLingInfo ling = new MyLingInfo();
		ling.lingId = 42;
		ling.topic = "聚餐";
		// Starts two days from now and lasts an hour (3600 s).
		ling.startTime = System.currentTimeMillis() / 1000 + 2 * 86400;
		ling.endTime = ling.startTime + 3600;
		// KEY_INDEX picks the chat page of LingStatusActivity on opening.
		Intent open = new Intent(app, LingStatusActivity.class).putExtra(LingStatusActivity.KEY_LING, ling)
				.putExtra(LingStatusActivity.KEY_INDEX, LingStatusActivity.INDEX_CHAT);
		LingStatusActivity chat = Robolectric.buildActivity(LingStatusActivity.class, open).setup().get();
		// Lets the fragment attach and the group join run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// The group id is the ling id as text.
		assertTrue(RongIM.getInstance().getJoinedGroups().contains("42"));
		// The conversation fragment's first child is a TextView holding the group id.
		TextView conversation = (TextView) ((ViewGroup) chat.getSupportFragmentManager()
				.findFragmentById(R.id.container_frag_lingstatus).getView()).getChildAt(0);
		assertEquals("42", conversation.getText().toString());

		// A one-element array lets the anonymous callback hand the message back.
		final LocationMessage[] sent = {null};
		// The provider answers by starting LocationActivity instead of calling back at once.
		RongIM.getLocationProvider().onStartLocation(chat, new RongIM.LocationProvider.LocationCallback() {
			public void onSuccess(LocationMessage message) { sent[0] = message; }
			public void onFailure(String message) {}
		});
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), next.getComponent().getClassName());
		LocationActivity picker = Robolectric.buildActivity(LocationActivity.class, next).setup().get();
		((MapView) picker.findViewById(R.id.mapview_baidumap)).getMap().getOnMapClickListener()
				.onMapClick(new LatLng(30.25, 120.15));
		// Clicking the view with id 1 sends the chosen point to the callback.
		picker.findViewById(1).performClick();
		// The chosen coordinates arrive unchanged in the LocationMessage.
		assertEquals(30.25, sent[0].getLat(), 1e-9);
		assertEquals(120.15, sent[0].getLng(), 1e-9);
	}
}
