/*
 * Creates the local SQLite database tuoba.db, with a user table and a group table, and hands out
 * one shared helper for it. Callers get the helper through getInstance. On the first open of a
 * missing database, SQLiteOpenHelper runs onCreate, which executes both CREATE TABLE statements.
 * The table names and SQL are public constants so the DAO queries the same names.
 */
package com.lannovia.tuoba.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 此类主要用来管理数据库的创建、升级、记录一些用来创建升级数据库的表明和数据库名称的常量
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The single shared instance, created lazily by getInstance and kept for the rest of the
     * process.
     */
    private static DatabaseHelper mDatabaseHelper = null;
    /**
     * Schema version given to SQLiteOpenHelper, which compares it with the version stored in the
     * database file to choose between onCreate and onUpgrade.
     */
    public final static int VERSION = 1;
    public final static String DATABASE_NAME = "tuoba.db";
    public static final String TABLE_USER_INFO = "table_user_info";
    /**
     * In the CREATE statements below, SQLite gives the VARCHAR2 and CHAR columns text affinity and
     * does not enforce their lengths, so group_members is not cut at 200 characters.
     */
    public static final String TABLE_GROUP_INFO = "table_group_info";
    // 创建用户表的sql语句
    public static final String sql_create_userinfo_table = "CREATE TABLE  if not exists " + TABLE_USER_INFO
            + "(_id CHAR(32) PRIMARY KEY," + "user_nick VARCHAR2(50)," + "user_icon VARCHAR2(50)," + "real_name VARCHAR2(50)," + "user_sex CHAR(1)," + "user_phone VARCHAR2(50),"
            + "user_email VARCHAR2(50)" + ")";
    // 创建群表的sql语句
    public static final String sql_create_groupinfo_table = "CREATE TABLE  if not exists " + TABLE_GROUP_INFO + "(_id CHAR(32) PRIMARY KEY,easemob_group_id  VARCHAR2(50),"
            + "group_nick VARCHAR2(50)," + "group_icon VARCHAR2(50)," + "group_members  VARCHAR2(200)," + "start_date VARCHAR2(32)," + "end_date VARCHAR2(32),"
            + "notify_hour CHAR(10)," + "notify_minute CHAR(10)," + "group_category CHAR(10)," + "self_introduce_in_group CHAR(1)" + ")";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Synchronized so two threads calling at once cannot build two helpers. The context from the
     * first call is the one kept, and contexts passed later are ignored.
     */
    public synchronized static DatabaseHelper getInstance(Context context) {
        if (null == mDatabaseHelper) {
            mDatabaseHelper = new DatabaseHelper(context);
        }
        return mDatabaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when tuoba.db does not yet exist on the device.
        createDb(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // 创建表
    private void createDb(SQLiteDatabase db) {
        // Both statements use if not exists, so running them against tables that already exist
        // leaves those tables and their rows unchanged.
        db.execSQL(sql_create_userinfo_table);
        db.execSQL(sql_create_groupinfo_table);
    }

    // 删除表
    private void deleteDataBase(SQLiteDatabase db) {
        db.execSQL("drop table if exists" + TABLE_USER_INFO);
        db.execSQL("drop table if exists" + TABLE_GROUP_INFO);
    }
}
