/*
 * Caches the signed-in user's ling list in the LingList SQLite table, one row per lingId, with the
 * host and location flattened into columns of that same row. getInstannce opens the shared
 * database once; insertLing tags each row with the current user id from UserConfig, and
 * getLingsList pages those rows back per user, newest start time first. insertLing replaces by
 * deleting any row with the same lingId before inserting, while updateLing rewrites the fields of
 * an existing row and leaves its userId and lingId as they are. Reads rebuild MyLingInfo with
 * fresh Host and Location objects filled from the flattened columns.
 */
package com.talderel.xiaoling.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talderel.xiaoling.model.Host;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.utility.UserConfig;

import java.util.ArrayList;
import java.util.List;

public class LingListDBUtility {

	static final String TABLE_NAME = "LingList";
	private static final String COL_LINGID = "lingId";
	private static final String COL_USERID = "userId";
	private static final String COL_TYPE = "type";
	private static final String COL_TEMPLATEID = "templateId";
	private static final String COL_EVENTID = "eventId";
	private static final String COL_ADDRESS = "address";
	private static final String COL_TEMPLATEKEY = "templateKey";
	private static final String COL_NUMBEROFGUESTS = "numberOfGuests";
	private static final String COL_STARTTIME = "startTime";
	private static final String COL_ENDTIME = "endTime";
	private static final String COL_TOPIC = "topic";
	private static final String COL_IFINVITATION = "ifInvitation";
	private static final String COL_HOSTID = "hostId";
	private static final String COL_HOSTUSERNAME = "hostUserName";
	private static final String COL_HOSTIMAGE = "hostImage";
	private static final String COL_LONGITUDE = "longitude";
	private static final String COL_LATITUDE = "latitude";
	private static final String COL_LOCATIONNAME = "locationName";
	private static final String COL_STATUS = "status";

	/**
	 * Published once by getInstannce; volatile lets the unlocked null check see a fully built
	 * instance.
	 */
	private static volatile LingListDBUtility mUtility;
	private static SQLiteDatabase mdb;
	/**
	 * Replaced on every getInstannce call, so insertLing reads UserConfig through the context of
	 * the latest caller.
	 */
	private static Context mContext;

	public static LingListDBUtility getInstannce(Context context) {
		mContext = context;
		if (mUtility == null) {
			synchronized (LingDetailDBUtility.class) {
				if (mUtility == null) {
					// The database is fetched only on the first call and kept for every later one.
					mdb = XiaolingSQLite.getDataBase(context);
					mUtility = new LingListDBUtility();
				}
			}
		}
		return mUtility;
	}

	/**
	 * Column order in the statement differs from the constant order, which does not matter because
	 * every read locates columns by name through getColumnIndex.
	 */
	public static String createTableSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_NAME).append(" ( ")
				.append(COL_LINGID).append(" INTEGER PRIMARY KEY, ")
				.append(COL_USERID).append(" INTEGER, ").append(COL_TYPE)
				.append(" INTEGER, ").append(COL_EVENTID)
				.append(" INTEGER, ").append(COL_ADDRESS)
				.append(" VARCHAR(300), ").append(COL_TEMPLATEID)
				.append(" INTEGER, ").append(COL_TEMPLATEKEY)
				.append(" VARCHAR(160), ").append(COL_NUMBEROFGUESTS)
				.append(" INTEGER, ").append(COL_STARTTIME).append(" LONG, ")
				.append(COL_ENDTIME).append(" LONG, ").append(COL_TOPIC)
				.append(" VARCHAR(300), ").append(COL_IFINVITATION)
				.append(" INTEGER, ").append(COL_HOSTID).append(" INTEGER, ")
				.append(COL_HOSTUSERNAME).append(" VARCHAR(160), ")
				.append(COL_HOSTIMAGE).append(" VARCHAR(160), ")
				.append(COL_LONGITUDE).append(" FLOAT, ").append(COL_LATITUDE)
				.append(" FLOAT, ").append(COL_LOCATIONNAME)
				.append(" VARCHAR(160),").append(COL_STATUS)
				.append(" INTEGER)");

		return sql.toString();
	}

	// 单纯的返回想要的列表
	public List<MyLingInfo> getLingsList(int userId, int startPage, int pageSize) {
		List<MyLingInfo> mListMyLing = new ArrayList<MyLingInfo>();
		// The limit string uses SQLite's "offset,count" form, so startPage is a row offset rather
		// than a page number: startPage 20 with pageSize 10 returns rows 21 to 30 of the user's
		// list. Rows with equal startTime have no defined order among themselves. Since lingId is
		// the primary key, the distinct flag drops no rows.
		Cursor cursor = mdb
				.query(true, TABLE_NAME, null, COL_USERID + "=?",
						new String[] { userId + "" }, null, null,
						COL_STARTTIME + " desc", startPage + "," + pageSize);
		// With no matching rows the method returns an empty list, never null.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				MyLingInfo model = new MyLingInfo();
				// Host and Location are created here because the flattened columns are copied into
				// their fields below.
				model.host = new Host();
				model.location = new Location();
				model.type = cursor.getInt(cursor.getColumnIndex(COL_TYPE));
				model.eventId = cursor.getInt(cursor.getColumnIndex(COL_EVENTID));
				model.lingId = cursor.getInt(cursor.getColumnIndex(COL_LINGID));
				model.address = cursor.getString(cursor
						.getColumnIndex(COL_ADDRESS));
				model.templateId = cursor.getInt(cursor
						.getColumnIndex(COL_TEMPLATEID));
				model.templateKey = cursor.getString(cursor
						.getColumnIndex(COL_TEMPLATEKEY));
				model.numberOfGuests = cursor.getInt(cursor
						.getColumnIndex(COL_NUMBEROFGUESTS));
				model.startTime = cursor.getLong(cursor
						.getColumnIndex(COL_STARTTIME));
				model.endTime = cursor
						.getLong(cursor.getColumnIndex(COL_ENDTIME));
				model.topic = cursor.getString(cursor.getColumnIndex(COL_TOPIC));
				model.ifInvitation = cursor.getInt(cursor
						.getColumnIndex(COL_IFINVITATION));
				model.host.id = cursor.getInt(cursor.getColumnIndex(COL_HOSTID));
				model.host.userName = cursor.getString(cursor
						.getColumnIndex(COL_HOSTUSERNAME));
				model.host.image = cursor.getString(cursor
						.getColumnIndex(COL_HOSTIMAGE));
				// Longitude and latitude sit in FLOAT columns, which SQLite stores as REAL and the
				// cursor reads back as double.
				model.location.longitude = cursor.getDouble(cursor
						.getColumnIndex(COL_LONGITUDE));
				model.location.latitude = cursor.getDouble(cursor
						.getColumnIndex(COL_LATITUDE));
				model.location.name = cursor.getString(cursor
						.getColumnIndex(COL_LOCATIONNAME));
				model.status = cursor.getInt(cursor.getColumnIndex(COL_STATUS));
				mListMyLing.add(model);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return mListMyLing;
	}

	public void insertLing(MyLingInfo model) {
		// The owner column comes from the signed-in user at insert time, so getLingsList with that
		// user's id is what finds the row later.
		UserConfig config = UserConfig.getInstance(mContext);
		int userId = config.getUserId();
		ContentValues values = new ContentValues();
		values.put(COL_LINGID, model.lingId);
		values.put(COL_TYPE, model.type);
		values.put(COL_EVENTID, model.eventId);
		values.put(COL_USERID, userId);
		values.put(COL_ADDRESS, model.address);
		values.put(COL_TEMPLATEID, model.templateId);
		values.put(COL_TEMPLATEKEY, model.templateKey);
		values.put(COL_NUMBEROFGUESTS, model.numberOfGuests);
		values.put(COL_STARTTIME, model.startTime);
		values.put(COL_ENDTIME, model.endTime);
		values.put(COL_TOPIC, model.topic);
		values.put(COL_IFINVITATION, model.ifInvitation);
		// model.host and model.location must be non-null, since their fields are read directly.
		values.put(COL_HOSTID, model.host.id);
		values.put(COL_HOSTUSERNAME, model.host.userName);
		values.put(COL_HOSTIMAGE, model.host.image);
		values.put(COL_LONGITUDE, model.location.longitude);
		values.put(COL_LATITUDE, model.location.latitude);
		values.put(COL_LOCATIONNAME, model.location.name);
		values.put(COL_STATUS, model.status);
		// Deleting first lets an already cached lingId be replaced, since a plain insert on an
		// existing primary key would only report a conflict; the delete and insert are separate
		// statements with no transaction around them.
		deleteLing(model.lingId);
		// insert returns -1 on failure, which is only written to the log.
		long rowId = mdb.insert(TABLE_NAME, null, values);
		Log.e("insert", "=" + rowId);

	}

	/**
	 * userId and lingId are not in the update values, so the row keeps its owner; host and
	 * location must be non-null.
	 */
	public void updateLing(MyLingInfo model) {
		ContentValues values = new ContentValues();
		String lingid = String.valueOf(model.lingId);
		values.put(COL_ADDRESS, model.address);
		values.put(COL_TEMPLATEID, model.templateId);
		values.put(COL_TEMPLATEKEY, model.templateKey);
		values.put(COL_NUMBEROFGUESTS, model.numberOfGuests);
		values.put(COL_STARTTIME, model.startTime);
		values.put(COL_ENDTIME, model.endTime);
		values.put(COL_TOPIC, model.topic);
		values.put(COL_IFINVITATION, model.ifInvitation);
		values.put(COL_HOSTID, model.host.id);
		values.put(COL_HOSTUSERNAME, model.host.userName);
		values.put(COL_HOSTIMAGE, model.host.image);
		values.put(COL_LONGITUDE, model.location.longitude);
		values.put(COL_LATITUDE, model.location.latitude);
		values.put(COL_LOCATIONNAME, model.location.name);
		values.put(COL_STATUS, model.status);
		values.put(COL_TYPE, model.type);
		values.put(COL_EVENTID, model.eventId);

		// Returns the number of rows changed: 0 when no row has this lingId, in which case nothing
		// is inserted.
		int update = mdb.update(TABLE_NAME, values, COL_LINGID + "=?",
				new String[] { lingid });
		Log.e("update", "update:" + update);
	}

	public void deleteLing(int lingid) {
		String lingIdStr = String.valueOf(lingid);
		// Deleting a lingId that is not cached changes nothing.
		mdb.delete(TABLE_NAME, COL_LINGID + "=?", new String[] { lingIdStr });
	}

	/**
	 * 查询灵啊的详情
	 */
	public MyLingInfo getLing(int lingid) {
		// query table:LingList by lingId
		String selection = COL_LINGID + "=?";
		String lingidstr = String.valueOf(lingid);
		Cursor cursor = mdb.query(TABLE_NAME, null, selection,
				new String[] { lingidstr }, null, null, null);
		MyLingInfo model = null;
		// Returns null when the lingId is not cached; unlike getLingsList, this lookup does not
		// filter by user.
		if (cursor != null && cursor.moveToFirst()) {
			model = new MyLingInfo();
			model.host = new Host();
			model.location = new Location();
			// Taken from the argument, which the selection guarantees equals the stored lingId.
			model.lingId = lingid;
			model.address = cursor.getString(cursor.getColumnIndex(COL_ADDRESS));
			model.type = cursor.getInt(cursor.getColumnIndex(COL_TYPE));
			model.eventId = cursor.getInt(cursor.getColumnIndex(COL_EVENTID));
			model.templateId = cursor.getInt(cursor
					.getColumnIndex(COL_TEMPLATEID));
			model.templateKey = cursor.getString(cursor
					.getColumnIndex(COL_TEMPLATEKEY));
			model.numberOfGuests = cursor.getInt(cursor
					.getColumnIndex(COL_NUMBEROFGUESTS));
			model.startTime = cursor.getLong(cursor
					.getColumnIndex(COL_STARTTIME));
			model.endTime = cursor.getLong(cursor.getColumnIndex(COL_ENDTIME));
			model.topic = cursor.getString(cursor.getColumnIndex(COL_TOPIC));
			model.ifInvitation = cursor.getInt(cursor
					.getColumnIndex(COL_IFINVITATION));
			model.host.id = cursor.getInt(cursor.getColumnIndex(COL_HOSTID));
			model.host.userName = cursor.getString(cursor
					.getColumnIndex(COL_HOSTUSERNAME));
			model.host.image = cursor.getString(cursor
					.getColumnIndex(COL_HOSTIMAGE));
			model.location.longitude = cursor.getDouble(cursor
					.getColumnIndex(COL_LONGITUDE));
			model.location.latitude = cursor.getDouble(cursor
					.getColumnIndex(COL_LATITUDE));
			model.location.name = cursor.getString(cursor
					.getColumnIndex(COL_LOCATIONNAME));
			model.status = cursor.getInt(cursor.getColumnIndex(COL_STATUS));
		}
		cursor.close();
		return model;

	}

}
