/*
 * Reads and writes the user and group tables through the shared DatabaseHelper. Generic insert,
 * delete, update and count methods take a table name, while the lookup methods map cursor columns
 * by name onto GroupBean and UserBean. Group rows are matched by _id in getMemberIdList but by
 * easemob_group_id in getGroupEndTimeByCid and getGroupInfoById, so callers must pass the matching
 * kind of id. Several methods close the SQLiteDatabase after use; because the helper is shared,
 * the next getReadableDatabase or getWritableDatabase call opens it again.
 */
package com.lannovia.tuoba.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lannovia.tuoba.bean.GroupBean;
import com.lannovia.tuoba.bean.UserBean;

import java.util.ArrayList;

public class TuobaDao {

    /**
     * Passed to getDatabaseHelper on every call, but only the first context ever given to
     * DatabaseHelper.getInstance reaches the shared helper.
     */
    private Context context;

    public TuobaDao(Context context) {
        this.context = context;
    }

    /**
     * Static shortcut to the singleton, so every TuobaDao instance works on the same helper and
     * database.
     */
    public static DatabaseHelper getDatabaseHelper(Context context) {
        return DatabaseHelper.getInstance(context);
    }

    /**
     * SQLiteDatabase.insert reports a failed row, such as a duplicate _id primary key, by
     * returning -1 rather than throwing. This method returns nothing, so callers cannot see that
     * result.
     */
    public void insertData(String TABLE, ContentValues ct) {
        SQLiteDatabase db = getDatabaseHelper(context).getWritableDatabase();
        db.insert(TABLE, null, ct);
        db.close();
    }

    /**
     * where uses ? placeholders filled in order from selectionArgs, e.g. "_id=?" with {"7"}. A
     * null where removes every row of the table.
     */
    public void delete(String TABLE, String where, String[] selectionArgs) {
        SQLiteDatabase db = getDatabaseHelper(context).getWritableDatabase();
        db.delete(TABLE, where, selectionArgs);
    }

    /**
     * Same where rules as delete: placeholders are bound from selectionArgs, and a null where
     * applies values to every row.
     */
    public void update(String TABLE, ContentValues values, String where, String[] selectionArgs) {
        SQLiteDatabase db = getDatabaseHelper(context).getWritableDatabase();
        db.update(TABLE, values, where, selectionArgs);
    }

    // 查出成员id列表
    public String getMemberIdList(String gorupIdNeedToMatch) {
        // Stays "" when no group row has the given _id.
        String memberIdList = "";
        SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
        Cursor c = db.query(DatabaseHelper.TABLE_GROUP_INFO, null, "_id=? ", new String[] { gorupIdNeedToMatch }, null, null, "_id asc");
        // _id is the primary key, so at most one row matches; the loop would keep the last row's
        // value.
        while (c.moveToNext()) {
            memberIdList = c.getString(c.getColumnIndex("group_members"));
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        db.close();
        return memberIdList;
    }

    // 某个人所在的群列表
    public ArrayList<String> getGroupIdList(String userID) {
        ArrayList<String> allGroupList = new ArrayList<String>();
        SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
        // Reads every group row, since membership cannot be filtered by _id.
        Cursor c = db.query(DatabaseHelper.TABLE_GROUP_INFO, null, null, null, null, null, "_id asc");
        if (c != null) {
            while (c.moveToNext()) {
                String memberIdList = c.getString(c.getColumnIndex("group_members"));
                // A row is kept when its group_members text contains userID as a substring; its
                // _id is added in ascending _id order.
                if (memberIdList.contains(userID)) {
                    allGroupList.add(c.getString(c.getColumnIndex("_id")));
                }
            }
            if (!c.isClosed()) {
                c.close();
            }
            db.close();
        }
        return allGroupList;
    }

    // 通过id获取结束时间
    public long getGroupEndTimeByCid(String cid) {
        SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
        Cursor c = db.query(DatabaseHelper.TABLE_GROUP_INFO, null, "easemob_group_id=? ", new String[] { cid }, null, null, null);
        // Returned unchanged when no row has this easemob_group_id.
        long mTime = 0;
        while (c != null && c.moveToNext()) {
            // end_date is stored as text and parsed as a long; a non-numeric value makes
            // Long.valueOf throw NumberFormatException out of this method.
            mTime = Long.valueOf(c.getString(c.getColumnIndexOrThrow("end_date")));
        }

        if (!c.isClosed()) {
            c.close();
        }
        db.close();
        return mTime;

    }

    // 通过id获取分类名
    public String getCategoryNameByCid(String todayCategoryId) {
        String categoryName = "";
        return categoryName;
    }

    public void udapteCategorySelected(ArrayList<String> categoryIds) {

    }

    /**
     * 单个分类的过滤
     * 
     * @param categoryIds
     * @param isFiltter
     */
    public void udapteSingleCategoryFilter(String categoryIds, boolean isFiltter) {

    }

    /**
     * 将分类全部做过滤
     * 
     * @param islock
     */
    public void udapteCategoryFilter(boolean islock) {

    }

    public GroupBean getGroupInfoById(String groupId) {
        GroupBean gb = new GroupBean();
        String table = DatabaseHelper.TABLE_GROUP_INFO;
        SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
        Cursor c = null;

        try {
            // Matches on the chat-service group id column, not on the row's _id.
            c = db.query(table, null, "easemob_group_id=?", new String[] { groupId }, null, null, null);
            while (c.moveToNext()) {
                // Set from the argument rather than from the column, since the query already
                // matched on that value.
                gb.setEase_mob_groupId(groupId);
                gb.setId(c.getString(c.getColumnIndex("_id")));
                gb.setNick(c.getString(c.getColumnIndex("group_nick")));
                gb.setIcon(c.getString(c.getColumnIndex("group_icon")));
                gb.setMemberIds(c.getString(c.getColumnIndex("group_members")));
                gb.setStartDate(c.getString(c.getColumnIndex("start_date")));
                gb.setEndDate(c.getString(c.getColumnIndex("end_date")));
                gb.setNotifyHour(c.getString(c.getColumnIndex("notify_hour")));
                gb.setNotifyMinute(c.getString(c.getColumnIndex("notify_minute")));
                gb.setGroupCategory(c.getString(c.getColumnIndex("group_category")));
                // Stored "1" maps to 1 and any other text maps to 0; a null column makes equals
                // throw, which the catch below turns into a partly filled bean.
                gb.setSelfIntro(c.getString(c.getColumnIndex("self_introduce_in_group")).equals("1") ? 1 : 0);

            }

        } catch (Exception e) {
            // The return here still runs the finally block, so the cursor and database are closed
            // on errors too.
            Log.e("eeeee", "error:" + e);
            return gb;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            db.close();
        }
        // With no matching row, this is a new GroupBean on which no setter was called.
        return gb;

    }

    public ArrayList<GroupBean> getAllGroup() {
        ArrayList<GroupBean> groups = new ArrayList<GroupBean>();
        String table = DatabaseHelper.TABLE_GROUP_INFO;
        SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
        Cursor c = null;

        try {
            // No selection and no order, so groups come back in whatever order SQLite returns
            // them.
            c = db.query(table, null, null, null, null, null, null);
            while (c.moveToNext()) {
                // A fresh bean per row, so each list element holds only its own row's values.
                GroupBean gb = new GroupBean();
                gb.setEase_mob_groupId(c.getString(c.getColumnIndex("easemob_group_id")));
                gb.setId(c.getString(c.getColumnIndex("_id")));
                gb.setNick(c.getString(c.getColumnIndex("group_nick")));
                gb.setIcon(c.getString(c.getColumnIndex("group_icon")));
                gb.setMemberIds(c.getString(c.getColumnIndex("group_members")));
                gb.setStartDate(c.getString(c.getColumnIndex("start_date")));
                gb.setEndDate(c.getString(c.getColumnIndex("end_date")));
                gb.setNotifyHour(c.getString(c.getColumnIndex("notify_hour")));
                gb.setNotifyMinute(c.getString(c.getColumnIndex("notify_minute")));
                gb.setGroupCategory(c.getString(c.getColumnIndex("group_category")));
                groups.add(gb);
            }

        } catch (Exception e) {
            Log.e("eeeee", "error:" + e);
            return groups;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            db.close();
        }
        return groups;

    }

    public UserBean getUserInfoById(String userid) {
        UserBean mUserBean = new UserBean();
        String table = DatabaseHelper.TABLE_USER_INFO;
        SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
        Cursor c = null;
        try {
            // Matches the user's _id; as the primary key, it matches at most one row.
            c = db.query(table, null, "_id=?", new String[] { userid }, null, null, null);
            while (c.moveToNext()) {
                mUserBean.setId(userid);
                mUserBean.setNickName(c.getString(c.getColumnIndex("user_nick")));
                mUserBean.setPhoto(c.getString(c.getColumnIndex("user_icon")));
                // getColumnIndexOrThrow throws IllegalArgumentException if real_name is missing;
                // the catch then returns the bean filled so far.
                mUserBean.setUserName(c.getString(c.getColumnIndexOrThrow("real_name")));
            }
        } catch (Exception e) {
            Log.i("eeeee", "error:" + e);
            return mUserBean;
        } finally {
            // Only the cursor is closed here; the database stays open.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return mUserBean;

    }

    public int queryCount(String TABLE) {
        SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
        // A COUNT(*) query always yields exactly one row, so on an empty table moveToNext still
        // succeeds and getInt(0) gives 0.
        Cursor c = db.query(false, TABLE, new String[] { "COUNT(*)" }, null, null, null, null, null, null);
        c.moveToNext();
        int result = c.getInt(0);
        c.close();
        db.close();
        return result;
    }

    /**
     * 判断userid是否存在
     * 
     * @param userid
     * @return 存在则返回true
     */
    public boolean userIsAreadExistById(String userid) {
        String table = DatabaseHelper.TABLE_USER_INFO;
        SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
        Cursor c = null;
        boolean isAreadExsit = false;
        try {
            c = db.query(table, null, "_id=?", new String[] { userid }, null, null, null);
            // With _id as primary key, getCount is 0 or 1, so any match means the user row exists;
            // a query error leaves the result false.
            if (c != null && c.getCount() > 0) {
                isAreadExsit = true;
            }
        } catch (Exception e) {
            Log.i("eeeee", "error:" + e);
            return isAreadExsit;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return isAreadExsit;
    }

}
