/*
 * Checks the app's SQLite helpers straight against the Robolectric application context, with no
 * server involved. The my-lings cache is paged per user, newest start first, and a repeated insert
 * replaces that ling's row. A database left at an older version is rebuilt on open. Ling details
 * come back joined with their stored location. Every user-info insert adds a new row.
 */
package com.talderel.xiaoling.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.talderel.xiaoling.model.Host;
import com.talderel.xiaoling.model.LingDetailInfo;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.model.UserInfo;
import com.talderel.xiaoling.utility.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The app's SQLite tables: the my-lings cache, ling details with their place, user rows. */
@RunWith(RobolectricTestRunner.class)
public class XiaolingDbTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Only the id, start and topic vary; the end is always one hour after the start, and every
	 * ling carries the same location so its name and coordinates can be checked after reading
	 * back.
	 */
	private MyLingInfo ling(int lingId, long startTime, String topic) {
		return new MyLingInfo(lingId, 7, 2, startTime, startTime + 3600, "hotpot", topic, 1, "路口",
				new Host(), new Location("火锅店", 31.2, 121.5), 0);
	}

	/**
	 * Keeps list order, so a whole page can be compared as one string through Arrays.toString.
	 */
	private int[] ids(List<MyLingInfo> list) {
		int[] ids = new int[list.size()];
		for (int i = 0; i < ids.length; i++) ids[i] = list.get(i).lingId;
		return ids;
	}

	@Test
	public void lingListPagesByUserNewestFirstAndKeepsOneRowPerLing() {
		// insertLing files each row under the user id that UserConfig holds at that moment, so the
		// id is switched before each group of inserts.
		LingListDBUtility db = LingListDBUtility.getInstannce(mContext);
		UserConfig.getInstance(mContext).putUserId(901);
		db.insertLing(ling(9011, 1000, "a"));
		db.insertLing(ling(9012, 3000, "b"));
		db.insertLing(ling(9013, 2000, "c"));
		UserConfig.getInstance(mContext).putUserId(902);
		db.insertLing(ling(9021, 5000, "other user"));

		// getLingsList(user, offset, count) sorts by start time, latest first: 9012 (3000) and
		// 9013 (2000) fill the first page of two, and offset 2 leaves 9011 (1000).
		assertEquals("[9012, 9013]", Arrays.toString(ids(db.getLingsList(901, 0, 2))));
		assertEquals("[9011]", Arrays.toString(ids(db.getLingsList(901, 2, 2))));
		assertEquals("[9021]", Arrays.toString(ids(db.getLingsList(902, 0, 10))));

		// a second insert of a ling replaces its row (filed under the current user)
		UserConfig.getInstance(mContext).putUserId(901);
		// Same id with start 500 replaces the old row, so user 901 still has three rows, now
		// ordered 9013 (2000), 9011 (1000), 9012 (500).
		db.insertLing(ling(9012, 500, "b again"));
		List<MyLingInfo> page = db.getLingsList(901, 0, 10);
		assertEquals("[9013, 9011, 9012]", Arrays.toString(ids(page)));
		assertEquals("b again", page.get(2).topic);
		assertEquals("火锅店", page.get(2).location.name);
		assertEquals(121.5, page.get(2).location.longitude, 1e-6);

		// updateLing finds the row by lingId and rewrites its fields, here the topic and the reply
		// value.
		MyLingInfo changed = ling(9013, 2000, "c changed");
		changed.ifInvitation = 3;
		db.updateLing(changed);
		assertEquals("c changed", db.getLing(9013).topic);
		assertEquals(3, db.getLing(9013).ifInvitation);

		// After the delete, getLing returns null for the id, and the page closes the gap.
		db.deleteLing(9013);
		assertNull(db.getLing(9013));
		assertEquals("[9011, 9012]", Arrays.toString(ids(db.getLingsList(901, 0, 10))));

		// the reply and the status go through a Parcel too
		Parcel parcel = Parcel.obtain();
		// setDataPosition(0) rewinds the parcel; without it the read would start at the end of
		// what was just written.
		changed.status = 1;
		changed.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		MyLingInfo passed = MyLingInfo.CREATOR.createFromParcel(parcel);
		assertEquals(3, passed.ifInvitation);
		assertEquals(1, passed.status);
		assertEquals("火锅店", passed.location.name);
	}

	@Test
	public void anOlderDatabaseIsRebuiltWhenTheVersionRises() {
		// Builds a database by hand with a one-column LingList at one version below the current
		// one, so that opening it through XiaolingSQLite runs the upgrade.
		SQLiteDatabase old = mContext.openOrCreateDatabase(XiaolingSQLite.DATABASE, 0, null);
		old.execSQL("CREATE TABLE LingList (lingId INTEGER)");
		old.setVersion(XiaolingSQLite.VERSION - 1);
		old.close();
		SQLiteDatabase db = new XiaolingSQLite(mContext).getWritableDatabase();
		assertEquals(XiaolingSQLite.VERSION, db.getVersion());
		Cursor c = db.rawQuery("SELECT * FROM LingList", null);
		// A topic column can only come from the rebuilt table, because the hand-made one had
		// lingId alone.
		assertTrue(c.getColumnIndex("topic") >= 0);
		c.close();
		db.close();
	}

	@Test
	public void lingDetailComesBackWithItsLocation() {
		LingDetailDBUtility db = LingDetailDBUtility.getInstannce(mContext);
		LingDetailInfo detail = new LingDetailInfo();
		detail.id = 9042;
		detail.userId = 3;
		detail.title = "看电影";
		detail.startTime = 1700000000L;
		detail.numberOfGuests = 4;
		detail.locationId = 9009;
		detail.location = new Location("影院", 30.5, 114.3);
		detail.location.id = 9009;
		detail.location.city = "武汉";
		// The detail row refers to its place through locationId 9009, and getLingDetail joins that
		// location back in.
		db.insertLingDetail(detail);

		LingDetailInfo stored = db.getLingDetail(9042);
		assertEquals("看电影", stored.title);
		assertEquals(1700000000L, stored.startTime);
		assertEquals(4, stored.numberOfGuests);
		assertEquals("影院", stored.location.name);
		assertEquals("武汉", stored.location.city);
		assertEquals(114.3, stored.location.longitude, 1e-6);
		assertNull(db.getLingDetail(9043));
		// A missing location still yields an object; only its name is null.
		assertNull(LocationDBUtility.getInstance(mContext).getLocation(9010).name);
	}

	@Test
	public void everyUserInfoIsANewRow() {
		UserInfo user = new UserInfo();
		user.userId = 9005;
		user.name = "小明";
		// createUserInfo never replaces, so the same user saved twice leaves two rows with userId
		// 9005.
		new UserInfoDBUtility(mContext).createUserInfo(user);
		new UserInfoDBUtility(mContext).createUserInfo(user);
		Cursor c = XiaolingSQLite.getDataBase(mContext).query("UserInfo", null, "userId=?", new String[] {"9005"}, null, null, null);
		assertEquals(2, c.getCount());
		c.close();
	}
}
