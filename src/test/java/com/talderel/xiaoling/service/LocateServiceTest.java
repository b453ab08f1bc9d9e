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
import com.talderel.xiaoling.api.ApiClient;
import com.talderel.xiaoling.model.SendLingInfo;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.utility.UserConfig;
import com.loopj.android.http.AsyncHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LocateServiceTest {
	// Points on one meridian, given in metres north of LAT0.
	private static final double LAT0 = 30.0, LNG = 120.15, DEG_PER_M = 1 / 111195.0;

	private final Application app = RuntimeEnvironment.getApplication();
	private final AtomicInteger callsInFlight = new AtomicInteger();

	/**
	 * Login binds the service; device fixes under 500 m from the last kept one are dropped; every
	 * three minutes the kept positions are routed, newest first, to the activated lings and uploaded.
	 */
	@Test
	public void loginStartsLocatingAndUploadsFilteredFixesEveryThreeMinutes() throws Exception {
		TestSupport.server();
		countHttpCalls();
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

	/** A failed upload leaves the kept fixes as they came, so the next cycle still routes from the newest. */
	@Test
	public void afterAFailedUploadTheNextCycleRoutesFromTheNewestFix() throws Exception {
		TestSupport.server();
		countHttpCalls();
		LingsFixture.register(LingsFixture.newMobile());
		int ling = LingsFixture.send(lingAt(900)); // 300 m from the newest kept fix, 900 m from the oldest
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocateService.ServiceBinder binder = (LocateService.ServiceBinder)
				Robolectric.setupService(LocateService.class).onBind(null);
		deviceAt(0);
		binder.startLocate();
		idle(1);
		deviceAt(600); // kept at 30 s
		idle(30);
		deviceAt(300); // under 500 m from both kept fixes: dropped
		idle(150); // the first cycle asks for the activated lings
		TestSupport.waitFor(() -> callsInFlight.get() == 0);
		idle(0);
		String token = UserConfig.getInstance(app).getToken();
		UserConfig.getInstance(app).putToken("expired");
		idle(20); // its upload is refused
		TestSupport.waitFor(() -> callsInFlight.get() == 0);
		idle(0);
		UserConfig.getInstance(app).putToken(token);
		assertTrue(arrivesWithin(ling, 200));
	}

	/** Destroyed, the service locates no more. */
	@Test
	public void aDestroyedServiceStopsLocating() {
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		ServiceController<LocateService> service = Robolectric.buildService(LocateService.class).create();
		((LocateService.ServiceBinder) service.get().onBind(null)).startLocate();
		// started too, so the caller's unbinding leaves it running
		assertEquals(LocateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		deviceAt(0);
		idle(1);
		service.destroy();
		deviceAt(1000);
		idle(60);
		assertEquals(LAT0, UserConfig.getInstance(app).getLatitude(), 1e-9);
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

	private boolean arrivesWithin(int lingId, int seconds) {
		for (int s = 0; s < seconds; s += 5) {
			if (arrivedCount(lingId) > 0) return true;
			// The app's HTTP answers land before the clock moves on, however slow the machine.
			TestSupport.waitFor(() -> callsInFlight.get() == 0);
			idle(5);
		}
		return false;
	}

	/** Counts the calls on the app's shared HTTP client: its pool, kept as loopj builds it, tells when each ends. */
	private void countHttpCalls() throws Exception {
		Field client = ApiClient.class.getDeclaredField("mClient");
		client.setAccessible(true);
		((AsyncHttpClient) client.get(null)).setThreadPool(
				new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
					@Override public void execute(Runnable call) { callsInFlight.incrementAndGet(); super.execute(call); }
					@Override protected void afterExecute(Runnable call, Throwable t) { callsInFlight.decrementAndGet(); }
				});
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
