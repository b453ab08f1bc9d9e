/*
 * Reads and writes place records in the Location SQLite table, keyed by the location's id, for
 * other table helpers such as LingDetailDBUtility. getInstance opens the shared database on the
 * first call and keeps it, and the statement from createTableSql must have run before any insert
 * or lookup.
 */
package com.talderel.xiaoling.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talderel.xiaoling.model.Location;

public class LocationDBUtility {

	static final String TABLE_NAME ="Location";
	private static final String COL_ID="_id";
	private static final String COL_PROVINCE ="province";
	private static final String COL_CITY="city";
	private static final String COL_DISTRICT="district";
	private static final String COL_STREET="street";
	private static final String COL_NAME="name";
	private static final String COL_LNG="longitude";
	private static final String COL_LAT="latitude";
	
	private static volatile LocationDBUtility mUtility;
	private static SQLiteDatabase mdb;
	private LocationDBUtility(){

	}
	/**
	 * Unlike the list and detail helpers, this keeps no context; only the first caller's context
	 * is used to open the database.
	 */
	public static LocationDBUtility getInstance(Context context){
		if(mUtility==null){
			synchronized(LocationDBUtility.class){
				if(mUtility==null){
					mUtility=new LocationDBUtility();
					mdb=XiaolingSQLite.getDataBase(context);
				}
			}
		}
		return mUtility;
	}
	/**
	 * The FLOAT columns get REAL affinity, and the VARCHAR lengths are not enforced by SQLite.
	 */
	public static String createTableSql(){
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_NAME).append(" ( ")
		.append(COL_ID).append(" INTEGER PRIMARY KEY, ")
		.append(COL_PROVINCE).append(" VARCHAR(20), ")
		.append(COL_CITY).append(" VARCHAR(20), ")
		.append(COL_DISTRICT).append(" VARCHAR(20), ")
		.append(COL_STREET).append(" VARCHAR(100), ")
		.append(COL_NAME).append(" VARCHAR(120), ")
		.append(COL_LNG).append(" FLOAT, ")
		.append(COL_LAT).append(" FLOAT )");
		return sql.toString();
	}
	/**
	 * location must be non-null. If its id already exists, insert returns -1 and the stored row is
	 * left unchanged.
	 */
	public void insertLocation(Location location){
		ContentValues values = new ContentValues();
		values.put(COL_ID, location.id);
		values.put(COL_CITY, location.city);
		values.put(COL_DISTRICT, location.district);
		values.put(COL_LAT, location.latitude);
		values.put(COL_LNG, location.longitude);
		values.put(COL_NAME, location.name);
		values.put(COL_PROVINCE, location.province);
		values.put(COL_STREET, location.street);
		mdb.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * The result is never null: with no matching row it is a bare new Location whose id is not set
	 * to locationId.
	 */
	public Location getLocation(int locationId){
		Location location = new Location();
		String locationidstr=String.valueOf(locationId);
		//query table:Location by location's id 
		Cursor cursor = mdb.query(TABLE_NAME, null, COL_ID+"=?", new String[]{locationidstr}, null, null, null);
		// At most one row can match, because the id is the primary key.
		if(cursor.moveToFirst()){
			location.id=locationId;
			location.province=cursor.getString(cursor.getColumnIndex(COL_PROVINCE));
			location.city=cursor.getString(cursor.getColumnIndex(COL_CITY));
			location.district=cursor.getString(cursor.getColumnIndex(COL_DISTRICT));
			// Coordinates were written as doubles and come back through getDouble from the
			// REAL-affinity FLOAT columns.
			location.longitude=cursor.getDouble(cursor.getColumnIndex(COL_LNG));
			location.latitude=cursor.getDouble(cursor.getColumnIndex(COL_LAT));
			location.name=cursor.getString(cursor.getColumnIndex(COL_NAME));
			location.street=cursor.getString(cursor.getColumnIndex(COL_STREET));
		}
		cursor.close();
		return location;
	}
	
	
}
