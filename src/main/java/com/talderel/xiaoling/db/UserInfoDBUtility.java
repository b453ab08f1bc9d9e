/*
 * Builds the CREATE TABLE statement for the user table and inserts UserInfo rows into it. The
 * static column-name strings are read by both getCreateTableSql and createUserInfo, so renaming
 * one changes the schema and the insert key together. Each instance writes through the shared
 * database handle it gets from XiaolingSQLite in the constructor.
 */
package com.talderel.xiaoling.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talderel.xiaoling.model.UserInfo;

public class UserInfoDBUtility {

    public static String TABLE_NAME = "UserInfo";

    public static String USERID = "userId";
    public static String TOKEN = "token";
    public static String NICKNAME = "nickname";
    public static String GENDER = "gender";
    public static String QQ = "qq";
    public static String WC = "wc";
    public static String PHONENUM = "phoneNum";
    public static String HEADIMG = "headImg";
    public static String NAME = "name";



    private SQLiteDatabase mDB;

    /**
     * Yields one string of the form "CREATE TABLE UserInfo(_id INTEGER PRIMARY KEY
     * AUTOINCREMENT,userId VARCHAR,...,name VARCHAR)". The last column has no trailing comma, so
     * the closing parenthesis ends a valid column list.
     */
    public static String getCreateTableSql(){
        StringBuilder sb=new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(UserInfoDBUtility.TABLE_NAME);
        sb.append("(");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append(UserInfoDBUtility.USERID+" VARCHAR,");
        sb.append(UserInfoDBUtility.TOKEN+" VARCHAR,");
        sb.append(UserInfoDBUtility.NICKNAME+" VARCHAR,");
        sb.append(UserInfoDBUtility.GENDER+" VARCHAR,");
        sb.append(UserInfoDBUtility.QQ+" VARCHAR,");
        sb.append(UserInfoDBUtility.WC+" VARCHAR,");
        sb.append(UserInfoDBUtility.PHONENUM+" VARCHAR,");
        sb.append(UserInfoDBUtility.HEADIMG+" VARCHAR,");
        sb.append(UserInfoDBUtility.NAME+" VARCHAR");
        sb.append(")");

        return sb.toString();
    }

    public UserInfoDBUtility(Context context){
        mDB= XiaolingSQLite.getDataBase(context);
    }

    /**
     * Each field goes to the column of the matching constant, and SQLite assigns the
     * auto-increment _id. Every call adds a new row, even for a userId already stored.
     */
    public void createUserInfo(UserInfo user){
        ContentValues values=new ContentValues();
        values.put(USERID,user.userId);
        values.put(TOKEN,user.token);
        values.put(NICKNAME,user.nickname);
        values.put(GENDER,user.gender);
        values.put(QQ,user.qq);
        values.put(WC,user.wc);
        values.put(PHONENUM,user.phoneNum);
        values.put(HEADIMG,user.headImg);
        values.put(NAME,user.name);

        // insert returns the new row id, or -1 if SQLite rejected the row; the result is only
        // logged.
        long i=mDB.insert(TABLE_NAME, null, values);
        Log.e("createUserInfo", "=" + i);

    }


}
