/*
 * Runs AccountModule and LingModule against the test server through their asynchronous callbacks.
 * Each helper clears mResult[0], starts one call whose callback fills mResult, and await polls
 * until mResult[0] is set. Tests register fresh numbers and switch the session by logging in as
 * each user in turn. They check registration and login errors, ling delivery and removal, and
 * reply statuses, counts and uploaded positions. All helpers share the one mResult array, so calls
 * must run strictly one after another.
 */
package com.talderel.xiaoling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.talderel.xiaoling.R;
import com.talderel.xiaoling.TestSupport;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.LingPosition;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.model.MemberPosition;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.model.Participant;
import com.talderel.xiaoling.model.Position;
import com.talderel.xiaoling.model.SendLingInfo;
import com.talderel.xiaoling.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The backend stand-in as the app reaches it: AccountModule and LingModule over ApiClient. */
@RunWith(RobolectricTestRunner.class)
public class LingModuleServerTest {

	/**
	 * The start number is 137 followed by zeros, plus nanoTime mod 1000000 times 100; for example,
	 * a remainder of 123456 gives 13712345600. Each register takes the next number, so runs
	 * against the same server do not reuse numbers.
	 */
	private static long sNumber = 13700000000L + System.nanoTime() % 1000000 * 100;
	private final StubServer mServer = TestSupport.server();
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final AccountModule mAccount = new AccountModule(mContext);
	private final LingModule mLings = new LingModule(mContext);
	/**
	 * Slot 0 is the completion or success flag that await watches, slot 1 an error text or result,
	 * and slot 2 a second result.
	 */
	private final Object[] mResult = new Object[3];

	private void await() {
		TestSupport.waitFor(() -> mResult[0] != null);
	}

	private void sendCode(String mobile) {
		mResult[0] = null;
		mAccount.sendVerifyCode(mobile, "0", new ApiCallback() {
			@Override
			public void onSendVerifyCodeComplete(boolean success, String err) {
				mResult[0] = success;
			}
		});
		await();
	}

	/** Registers a new number through AccountModule; the session is then that user's. */
	private String register() {
		// The number is used for both the account and, through login, its password "pw-" plus the
		// number.
		String mobile = String.valueOf(sNumber++);
		sendCode(mobile);
		login(mobile, null);
		return mobile;
	}

	/** password null: registers with the code sent; else logs in. Returns the error text. */
	private String login(String mobile, String password) {
		mResult[0] = null;
		ApiCallback cb = new ApiCallback() {
			@Override
			public void onRegisterComplete(boolean success, String err) {
				mResult[1] = err;
				mResult[0] = success;
			}

			@Override
			public void onLoginComplete(boolean success, String err) {
				mResult[1] = err;
				mResult[0] = success;
			}
		};
		// Registering reads the code the server just recorded for this number, so sendCode must
		// have run first; the password "pw-" plus the number lets later logins rebuild it.
		if (password == null) mAccount.register(mobile, "pw-" + mobile, mServer.lastCode(mobile, 0), cb);
		else mAccount.login(mobile, password, "0", cb);
		await();
		// The tests expect an empty string here on success and a resource error text on refusal.
		return (String) mResult[1];
	}

	private int send(String... invitees) {
		SendLingInfo info = new SendLingInfo();
		info.title = "吃饭";
		// The ling starts ten minutes from now and lasts two hours (7200 s).
		info.startTime = System.currentTimeMillis() / 1000 + 600;
		info.endTime = info.startTime + 7200;
		info.location = new Location("咖啡馆", 39.9, 116.4);
		// Numbers are passed exactly as written, formatting included.
		info.mobileNumbers = new ArrayList<String>(Arrays.asList(invitees));
		mResult[0] = null;
		mLings.sendLing(mContext, info, new ApiCallback() {
			@Override
			public void onSendLingComplete(boolean ok, int lingId, String err) {
				mResult[1] = lingId;
				mResult[0] = ok;
			}
		});
		await();
		// Fails the test at once if sending was refused, before the id is cast.
		assertEquals(true, mResult[0]);
		return (Integer) mResult[1];
	}

	/** Syncs the user's lings from the server into the local table, then reads its first page. */
	@SuppressWarnings("unchecked")
	private List<MyLingInfo> syncedList(long lastTime) {
		mResult[0] = null;
		// lastTime limits the sync to server changes after it; 0 asks for everything.
		mLings.checkNetLingsUpdate(lastTime, 0, 10, new ApiCallback() {
			@Override
			public void onGetNetWorkLingsListComplete(boolean ok, boolean update, String err) {
				mResult[0] = ok;
			}
		});
		await();
		// Reset between the two calls so await waits for the local read and not the finished sync.
		mResult[0] = null;
		mLings.getLocalLingsList(0, 10, null, new ApiCallback() {
			@Override
			public void onGetLocalLingsListComplete(List<MyLingInfo> list, Map<String, Bitmap> thumbs) {
				mResult[1] = list;
				mResult[0] = true;
			}
		});
		await();
		return (List<MyLingInfo>) mResult[1];
	}

	private void reply(int lingId, int status) {
		mResult[0] = null;
		mLings.updateLingStatus(lingId, status, new ApiCallback() {
			@Override
			public void onUpadateLingStatusComplete(boolean ok, String err) {
				mResult[0] = ok;
			}
		});
		await();
		assertEquals(true, mResult[0]);
	}

	@Test
	public void wrongCodeOrPasswordIsRefusedWithItsText() {
		String mobile = String.valueOf(sNumber++);
		sendCode(mobile);
		// Any code that differs from the one sent will do; this picks one of two that cannot both
		// match.
		String wrong = mServer.lastCode(mobile, 0).equals("000000") ? "111111" : "000000";
		mResult[0] = null;
		mAccount.register(mobile, "secret1", wrong, new ApiCallback() {
			@Override
			public void onRegisterComplete(boolean success, String err) {
				mResult[1] = err;
				mResult[0] = success;
			}
		});
		await();
		assertEquals(false, mResult[0]);
		// A wrong code gives the ERR003 text and no registration.
		assertEquals(mContext.getString(R.string.ERR003), mResult[1]);

		String user = register();
		// A wrong password gives the ERR001 text; the right one then logs in with an empty error.
		assertEquals(mContext.getString(R.string.ERR001), login(user, "not-the-password"));
		assertEquals(false, mResult[0]);
		assertEquals("", login(user, "pw-" + user));
		assertEquals(true, mResult[0]);
	}

	@Test
	public void sentLingReachesTheInviteeAndLeavesAfterDelete() {
		String guest = register();
		String host = register();
		// The guest's number is written with a country code and spaces, yet the guest receives the
		// ling below, so this form must match the plain number.
		int lingId = send("+86 " + guest.substring(0, 3) + " " + guest.substring(3));

		// Logging in as the guest makes the following calls run with the guest's session.
		login(guest, "pw-" + guest);
		List<MyLingInfo> list = syncedList(0);
		assertEquals(1, list.size());
		assertEquals(lingId, list.get(0).lingId);
		assertEquals("吃饭", list.get(0).topic);
		assertEquals(1, list.get(0).ifInvitation);
		// Taken after the first sync, so the second sync asks only for what changed since, the
		// deletion included.
		long lastTime = System.currentTimeMillis() / 1000;

		login(host, "pw-" + host);
		mResult[0] = null;
		// Deleted as the host, who sent it.
		mLings.deleteLing(lingId, new ApiCallback() {
			@Override
			public void onDeleteLingComplete(boolean ok, String err) {
				mResult[0] = ok;
			}
		});
		await();
		assertEquals(true, mResult[0]);

		login(guest, "pw-" + guest);
		// After the incremental sync the deleted ling is gone from the guest's local list.
		assertTrue(syncedList(lastTime).isEmpty());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void repliesSetStatusesAndCountsAndUploadedPositionsComeBackInMoves() {
		String accepting = register();
		String refusing = register();
		String host = register();
		// The third number is never registered and never replies, giving the no-reply group.
		int lingId = send(accepting, refusing, "13999999999");
		login(accepting, "pw-" + accepting);
		reply(lingId, LingModule.STATUS_ACCEPT);
		login(refusing, "pw-" + refusing);
		reply(lingId, LingModule.STATUS_REJECT);

		// the accepting guest's phone uploads a fix and its route to the place, 300 m away
		login(accepting, "pw-" + accepting);
		LingPosition route = new LingPosition();
		route.lingId = lingId;
		route.distanceDrive = 300;
		route.driveTime = 60;
		mResult[0] = null;
		// One fix is sent together with a route to the ling: 300 m of driving and 60 s.
		mLings.uploadPositions(Arrays.asList(new Position(39.902, 116.4, 0)), Arrays.asList(route), new ApiCallback() {
			@Override
			public void onUploadPosComplete(boolean ok) {
				mResult[0] = ok;
			}
		});
		await();
		assertEquals(true, mResult[0]);
		// a form call right after that JSON upload still goes as a form
		reply(lingId, LingModule.STATUS_ACCEPT);

		login(host, "pw-" + host);
		mResult[0] = null;
		mLings.getPersonStatuses(lingId, 4, new ApiCallback() {
			@Override
			public void onGetPersonStatusesComplete(boolean ok, List<Participant> list, String err) {
				mResult[1] = list;
				mResult[0] = ok;
			}
		});
		await();
		List<Participant> statuses = (List<Participant>) mResult[1];
		// Three groups come back, in accepted, rejected, no-reply order.
		assertEquals(3, statuses.size());
		assertEquals("已参加", statuses.get(0).headerName);
		assertEquals("已拒绝", statuses.get(1).headerName);
		assertEquals("未回复", statuses.get(2).headerName);

		mResult[0] = null;
		mLings.getPersons(lingId, new ApiCallback() {
			@Override
			public void onGetPersonsComplete(boolean ok, int count, int arrived, String err) {
				mResult[1] = count;
				mResult[2] = arrived;
				mResult[0] = ok;
			}
		});
		await();
		assertEquals(2, mResult[1]); // the host and the accepting guest
		assertEquals(1, mResult[2]); // 300 m from the place counts as arrived

		mResult[0] = null;
		mLings.getMembersPositions(lingId, new ApiCallback() {
			@Override
			public void onGetMembersPositionsComplete(boolean ok, ArrayList<MemberPosition> list, String err) {
				mResult[1] = list;
				mResult[0] = ok;
			}
		});
		await();
		List<MemberPosition> moves = (List<MemberPosition>) mResult[1];
		// Only the accepting guest uploaded, so only that guest's move comes back, carrying the
		// route's distance and time.
		assertEquals(1, moves.size());
		assertEquals(accepting, moves.get(0).mobileNumber);
		assertEquals(39.902, moves.get(0).latitude, 1e-9);
		assertEquals(300, moves.get(0).distanceDrive);
		assertEquals(60, moves.get(0).driveTime);
	}
}
