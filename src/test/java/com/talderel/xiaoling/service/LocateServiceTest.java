package com.talderel.xiaoling.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.talderel.xiaoling.LingsFixture;
import com.talderel.xiaoling.LoginActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.TestSupport;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.SendLingInfo;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.utility.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocateServiceTest {
	// Points on one meridian, given in metres north of LAT0.
	private static final double LAT0 = 30.0, LNG = 120.15, DEG_PER_M = 1 / 111195.0;

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Login binds the service; device fixes under 500 m from the last kept one are dropped; every
	 * three minutes the kept positions are routed, newest first, to the activated lings and uploaded.
	 */
	@Test
	public void loginStartsLocatingAndUploadsFilteredFixesEveryThreeMinutes() throws InterruptedException {
		TestSupport.server();
		String mobile = LingsFixture.newMobile();
		LingsFixture.register(mobile);
		int nearStart = LingsFixture.send(lingAt(-200)); // 200 m from the first fix, 600 m from the second
		int farPlace = LingsFixture.send(lingAt(1000));
		LocateService.ServiceBinder binder = (LocateService.ServiceBinder)
				Robolectric.setupService(LocateService.class).onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocateService.class), binder);
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);

		deviceAt(0);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_login_mobileNum)).setText(mobile);
		((EditText) login.findViewById(R.id.edit_login_password)).setText("secret1");
		login.findViewById(R.id.btn_login_login).performClick();
		TestSupport.waitFor(() -> login.isFinishing());
		idle(1);
		deviceAt(400); // 400 m from the kept fix: dropped
		idle(30);
		assertEquals(LAT0 + 400 * DEG_PER_M, UserConfig.getInstance(app).getLatitude(), 1e-9);

		// Routed from the fix at 0 m, so only the near ling counts as arrived.
		assertTrue(arrivesWithin(nearStart, 200));
		assertEquals(0, arrivedCount(farPlace));

		// Uploaded lists were cleared; the fix at 400 m is kept now, then one at 1000 m (600 m on).
		idle(30);
		deviceAt(1000);
		assertTrue(arrivesWithin(farPlace, 200));

		binder.stopLocate();
		deviceAt(0);
		idle(60);
		assertEquals(LAT0 + 1000 * DEG_PER_M, UserConfig.getInstance(app).getLatitude(), 1e-9);
	}

	private SendLingInfo lingAt(int metres) {
		SendLingInfo info = LingsFixture.ling("路上", 600, 3 * 3600);
		info.location = new com.talderel.xiaoling.model.Location("地点", LAT0 + metres * DEG_PER_M, LNG);
		return info;
	}

	private void deviceAt(int metres) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT0 + metres * DEG_PER_M);
		fix.setLongitude(LNG);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private boolean arrivesWithin(int lingId, int seconds) throws InterruptedException {
		for (int s = 0; s < seconds; s += 5) {
			if (arrivedCount(lingId) > 0) return true;
			Thread.sleep(100); // real time, so the uploads' HTTP answers land before the clock moves on
			idle(5);
		}
		return false;
	}

	private int arrivedCount(int lingId) {
		final int[] arrived = {-1};
		new LingModule(app).getPersons(lingId, new ApiCallback() {
			public void onGetPersonsComplete(boolean ok, int all, int arrivedNow, String err) { arrived[0] = arrivedNow; }
		});
		TestSupport.waitFor(() -> arrived[0] >= 0);
		return arrived[0];
	}
}
