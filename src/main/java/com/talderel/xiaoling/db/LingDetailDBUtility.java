/*
 * Caches ling detail records in the LingDetail SQLite table, one row per id, and keeps each
 * record's location in the separate Location table through LocationDBUtility. getInstannce opens
 * the shared database once and hands out a single instance; the table built from createTableSql
 * must exist before any read or write. A write stores the detail row and then its location, and a
 * read rebuilds the detail from its columns and then fills location by looking up locationId, so
 * both tables have to agree for a complete object to come back.
 */
package com.talderel.xiaoling.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talderel.xiaoling.model.LingDetailInfo;

public class LingDetailDBUtility {
	/**
	 * Package-visible, unlike the column names, so other classes in this package can refer to the
	 * table by name.
	 */
	static final String TABLE_NAME = "LingDetail";
	private static final String COL_ID = "_id";
	private static final String COL_USERID = "userId";
	private static final String COL_CATEGORYID = "categoryId";
	private static final String COL_GROUPID = "groupId";
	private static final String COL_TEMPLATEID = "templateId";
	private static final String COL_LOCATIONID = "locationId";
	private static final String COL_TITLE = "title";
	private static final String COL_DESCRIPTION = "description";
	private static final String COL_TEXT1 = "text1";
	private static final String COL_TEXT2 = "text2";
	private static final String COL_TEXT3 = "text3";
	private static final String COL_TEXT4 = "text4";
	private static final String COL_PUNISHTYPE = "punishType";
	private static final String COL_RECURL = "recurl";
	private static final String COL_IMAGEURL = "imageUrl";
	private static final String COL_PAYMENTTYPE = "paymentType";
	private static final String COL_ACCEPTTEXT = "acceptText";
	private static final String COL_REJECTTEXT = "rejectText";
	private static final String COL_STARTTIME = "startTime";
	private static final String COL_ENDTIME = "endTime";
	private static final String COL_CREATEDTIME = "createdTime";
	private static final String COL_UPDATEDTIME = "updatedTime";
	private static final String COL_ACTIVETIME = "activeTime";
	private static final String COL_GUESTS_NUM = "numberOfGuests";
	
	
	
	/**
	 * volatile lets the unlocked null test in getInstannce see a fully constructed instance
	 * published by another thread.
	 */
	private static volatile LingDetailDBUtility mUtility;
	/**
	 * Set once, on the first getInstannce call; later calls with a different context keep this
	 * first database.
	 */
	private static SQLiteDatabase mdb;
	private LingDetailDBUtility() {
	}
	private static Context mContext;
	public static LingDetailDBUtility getInstannce(Context context) {
		// Overwritten on every call, outside the lock, so location lookups and writes use the
		// context of the most recent caller.
		mContext=context;
		if (mUtility == null) {
			synchronized (LingDetailDBUtility.class) {
				if (mUtility == null) {
					mdb = XiaolingSQLite.getDataBase(context);
					mUtility = new LingDetailDBUtility();
				}
			}
		}
		return mUtility;
	}
	/**
	 * Under SQLite type affinity the LONG columns get numeric affinity and VARCHAR lengths are not
	 * enforced, so longer strings are stored whole.
	 */
	public static String createTableSql(){
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_NAME).append(" ( ")
		.append(COL_ID).append(" INTEGER PRIMARY KEY, ")
		.append(COL_USERID).append(" INTEGER, ")
		.append(COL_CATEGORYID).append(" INTEGER, ")
		.append(COL_GROUPID).append(" INTEGER, ")
		.append(COL_TEMPLATEID).append(" INTEGER, ")
		.append(COL_LOCATIONID).append(" INTEGER, ")
		.append(COL_TITLE).append(" VARCHAR(100), ")
		.append(COL_DESCRIPTION).append(" VARCHAR(500), ")
		.append(COL_TEXT1).append(" VARCHAR(300), ")
		.append(COL_TEXT2).append(" VARCHAR(300), ")
		.append(COL_TEXT3).append(" VARCHAR(300), ")
		.append(COL_TEXT4).append(" VARCHAR(300), ")
		.append(COL_PUNISHTYPE).append(" INTEGER, ")
		.append(COL_RECURL).append(" VARCHAR(160), ")
		.append(COL_IMAGEURL).append(" VARCHAR(160), ")
		.append(COL_PAYMENTTYPE).append(" INTEGER, ")
		.append(COL_ACCEPTTEXT).append(" VARCHAR(200), ")
		.append(COL_REJECTTEXT).append(" VARCHAR(200), ")
		.append(COL_STARTTIME).append(" LONG, ")
		.append(COL_ENDTIME).append(" LONG, ")
		.append(COL_ACTIVETIME).append(" LONG, ")
		.append(COL_CREATEDTIME).append(" LONG, ")
		.append(COL_UPDATEDTIME).append(" LONG, ")
		.append(COL_GUESTS_NUM).append(" INTEGER )");
		return sql.toString();
	}
	/**
	 * 查询灵啊的详情
	 */
	public LingDetailInfo getLingDetail(int lingId){
		//query table:LingDetail by lingDetail's id 
		String selection = COL_ID+"=?";
		String lingIdstr=String.valueOf(lingId);
		Cursor cursor = mdb.query(TABLE_NAME, null, selection, new String[]{lingIdstr}, null, null, null);
		LingDetailInfo model = null;
		// When no row matches, model stays null and that is what the caller receives.
		if (cursor != null && cursor.moveToFirst()) {
			 model = new LingDetailInfo();
		     // Taken from the argument rather than the cursor; the selection guarantees the two
		     // are equal.
		     model.id=lingId;
		     model.userId = cursor.getInt(cursor.getColumnIndex(COL_USERID));
		     model.categoryId = cursor.getInt(cursor.getColumnIndex(COL_CATEGORYID));
		     model.groupId = cursor.getInt(cursor.getColumnIndex(COL_GROUPID));
		     model.templateId = cursor.getInt(cursor.getColumnIndex(COL_TEMPLATEID));
		     model.locationId = cursor.getInt(cursor.getColumnIndex(COL_LOCATIONID));
		     model.paymentType = cursor.getInt(cursor.getColumnIndex(COL_PAYMENTTYPE));
		     model.punishType = cursor.getInt(cursor.getColumnIndex(COL_PUNISHTYPE));
		     model.recurl = cursor.getString(cursor.getColumnIndex(COL_RECURL));
		     model.imageUrl = cursor.getString(cursor.getColumnIndex(COL_IMAGEURL));
		     model.title = cursor.getString(cursor.getColumnIndex(COL_TITLE));
		     model.description = cursor.getString(cursor.getColumnIndex(COL_DESCRIPTION));
		     model.text1 = cursor.getString(cursor.getColumnIndex(COL_TEXT1));
		     model.text2 = cursor.getString(cursor.getColumnIndex(COL_TEXT2));
		     model.text3 = cursor.getString(cursor.getColumnIndex(COL_TEXT3));
		     model.text4 = cursor.getString(cursor.getColumnIndex(COL_TEXT4));
		     model.acceptText = cursor.getString(cursor.getColumnIndex(COL_ACCEPTTEXT));
		     model.rejectText = cursor.getString(cursor.getColumnIndex(COL_REJECTTEXT));
		     model.startTime = cursor.getLong(cursor.getColumnIndex(COL_STARTTIME));
		     model.endTime = cursor.getLong(cursor.getColumnIndex(COL_ENDTIME));
		     model.createdTime = cursor.getLong(cursor.getColumnIndex(COL_CREATEDTIME));
		     model.updatedTime = cursor.getLong(cursor.getColumnIndex(COL_UPDATEDTIME));
		     model.activeTime = cursor.getLong(cursor.getColumnIndex(COL_ACTIVETIME));
		     model.numberOfGuests = cursor.getInt(cursor.getColumnIndex(COL_GUESTS_NUM));
		     // The location is looked up even when locationId is 0, and getLocation hands back a
		     // Location object whether or not a row matches, so a found detail carries a non-null
		     // location.
		     LocationDBUtility utility = LocationDBUtility.getInstance(mContext);
		     model.location = utility.getLocation(model.locationId);
		}
		cursor.close();
		return model;
	}
	public void insertLingDetail(LingDetailInfo lingDetail){
		ContentValues values = new ContentValues();
		// This value fills the INTEGER PRIMARY KEY column, so it becomes the row's SQLite rowid.
		values.put(COL_ID, lingDetail.id);
		values.put(COL_USERID, lingDetail.userId);
		values.put(COL_CATEGORYID, lingDetail.categoryId);
		values.put(COL_GROUPID, lingDetail.groupId);
		values.put(COL_TEMPLATEID, lingDetail.templateId);
		values.put(COL_LOCATIONID, lingDetail.locationId);
		values.put(COL_TITLE, lingDetail.title);
		values.put(COL_DESCRIPTION, lingDetail.description);
		values.put(COL_TEXT1, lingDetail.text1);
		values.put(COL_TEXT2, lingDetail.text2);
		values.put(COL_TEXT3, lingDetail.text3);
		values.put(COL_TEXT4, lingDetail.text4);
		values.put(COL_PUNISHTYPE, lingDetail.punishType);
		values.put(COL_RECURL, lingDetail.recurl);
		values.put(COL_IMAGEURL, lingDetail.imageUrl);
		values.put(COL_PAYMENTTYPE, lingDetail.paymentType);
		values.put(COL_ACCEPTTEXT, lingDetail.acceptText);
		values.put(COL_REJECTTEXT, lingDetail.rejectText);
		values.put(COL_STARTTIME, lingDetail.startTime);
		values.put(COL_ENDTIME, lingDetail.endTime);
		values.put(COL_ACTIVETIME, lingDetail.activeTime);
		values.put(COL_CREATEDTIME, lingDetail.createdTime);
		values.put(COL_UPDATEDTIME, lingDetail.updatedTime);
		values.put(COL_GUESTS_NUM, lingDetail.numberOfGuests);
		// If a row with this id already exists, SQLiteDatabase.insert reports the conflict by
		// returning -1 and the old row stays as it was.
		mdb.insert(TABLE_NAME, null, values);
		//append location
		LocationDBUtility utility = LocationDBUtility.getInstance(mContext);
		// Runs as a separate statement after the detail insert, outside any transaction, and needs
		// lingDetail.location to be non-null because insertLocation reads its fields.
		utility.insertLocation(lingDetail.location);
	}
}
