/*
 * Builds test users and lings by driving the app's AccountModule and LingModule against the stub
 * server, blocking on each ApiCallback with TestSupport.waitFor. Registering sends a verify code,
 * reads that code back from the server and completes registration, leaving the session logged in
 * as that number. Later calls act as whoever logged in last. Ling times are offsets from NOW,
 * which is fixed once per run, so all lings share one base.
 */
package com.talderel.xiaoling;

import android.content.Context;

import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.db.LingListDBUtility;
import com.talderel.xiaoling.model.EventLing;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.model.SendLingInfo;
import com.talderel.xiaoling.module.AccountModule;
import com.talderel.xiaoling.stubserver.StubServer;
import com.talderel.xiaoling.module.LingModule;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/** Users and lings made through the app's own modules against the stub server (test helper). */
public final class LingsFixture {
	/**
	 * Shared by every call; the numbers are random so separate tests don't reuse an account on the
	 * server.
	 */
	private static final Random RANDOM = new Random();
	/**
	 * Unix seconds, read once when the class loads.
	 */
	public static final long NOW = System.currentTimeMillis() / 1000;

	private LingsFixture() {}

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	public static String newMobile() {
		// Always eleven digits: "1" followed by a value from 3000000000 to just under 9999999999.
		// For example, nextDouble 0.5 adds 3499999999, giving "16499999999".
		return "1" + (3000000000L + (long) (RANDOM.nextDouble() * 6999999999L));
	}

	/** Registers the number (then logged in as it) and returns the user id. */
	public static int register(String mobile) {
		final StubServer server = TestSupport.server();
		// done[0] only marks the code request as answered, whatever its result. done[1] turns true
		// only on a successful register, so a failure keeps the wait going.
		final boolean[] done = {false, false};
		AccountModule account = new AccountModule(ctx());
		account.sendVerifyCode(mobile, "0", new ApiCallback() {
			public void onSendVerifyCodeComplete(boolean ok, String err) { done[0] = true; }
		});
		TestSupport.waitFor(() -> done[0]);
		// Reads back the code the server just issued for this number.
		account.register(mobile, "secret1", server.lastCode(mobile, 0), new ApiCallback() {
			public void onRegisterComplete(boolean ok, String err) { done[1] = ok; }
		});
		TestSupport.waitFor(() -> done[1]);
		// The user id is read from UserConfig, which the register call is expected to have filled
		// in.
		return com.talderel.xiaoling.utility.UserConfig.getInstance(ctx()).getUserId();
	}

	public static void login(String mobile) {
		final boolean[] done = {false};
		// Uses the same password that register sets, and waits only for a successful login.
		new AccountModule(ctx()).login(mobile, "secret1", "0", new ApiCallback() {
			public void onLoginComplete(boolean ok, String err) { done[0] = ok; }
		});
		TestSupport.waitFor(() -> done[0]);
	}

	/** A ling of the logged-in user for the invitees, starting and ending at these offsets (s). */
	public static SendLingInfo ling(String title, long startOffset, long endOffset, String... invitees) {
		return fill(new SendLingInfo(), title, startOffset, endOffset, invitees);
	}

	public static EventLing event(String title, long startOffset, long endOffset, String... invitees) {
		EventLing info = new EventLing();
		info.eventId = 101;
		return fill(info, title, startOffset, endOffset, invitees);
	}

	/**
	 * Fills the fields shared by both kinds of ling, with template 1 and one fixed location for
	 * all. The invitees are copied into a mutable ArrayList.
	 */
	private static <T extends SendLingInfo> T fill(T info, String title, long start, long end, String... invitees) {
		info.title = title;
		info.templateId = 1;
		info.startTime = NOW + start;
		info.endTime = NOW + end;
		info.location = new Location("西湖", 30.25, 120.15);
		info.mobileNumbers = new ArrayList<String>(Arrays.asList(invitees));
		return info;
	}

	/** Sends through LingModule.sendLing and returns the new ling id. */
	public static int send(SendLingInfo info) {
		final int[] id = {0};
		new LingModule(ctx()).sendLing(ctx(), info, new ApiCallback() {
			public void onSendLingComplete(boolean ok, int lingId, String err) { id[0] = lingId; }
		});
		// Waits for a nonzero id, so a send that reports id 0 keeps the wait going.
		TestSupport.waitFor(() -> id[0] != 0);
		return id[0];
	}

	/** The ling as the logged-in user's list sync stores it locally. */
	public static MyLingInfo mine(int lingId) {
		final boolean[] done = {false};
		// Syncs the logged-in user's ling list so that the local database holds the ling before it
		// is read.
		new LingModule(ctx()).checkNetLingsUpdate(0, 0, 100, new ApiCallback() {
			public void onGetNetWorkLingsListComplete(boolean ok, boolean update, String err) { done[0] = ok; }
		});
		TestSupport.waitFor(() -> done[0]);
		return LingListDBUtility.getInstannce(ctx()).getLing(lingId);
	}
}
