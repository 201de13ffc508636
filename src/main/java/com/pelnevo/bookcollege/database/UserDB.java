/*
 * Stores users who have logged in, with name, optional saved password, head, a remember-password
 * flag and a current-user flag, both flags held as the strings "true" or "false". insertUser keeps
 * at most one row per id and clears every current flag before inserting, so the new row is the
 * only current one when its user_current is "true". The select methods return open Cursors that
 * the caller must close. Unlike the other helpers there is no shared instance; each caller
 * constructs its own.
 */
package com.pelnevo.bookcollege.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDB extends SQLiteOpenHelper {
	// 数据库名称
	private static final String DATABASE_NAME = "userdb";
	// 数据库版本
	private static final int DATABASE_VERSION = 1;
	// 数据库表名
	private static final String TABLE_NAME = "usertable";
	// 数据库字段
	private static final String USER_ID = "user_id";
	private static final String USER_NAME = "user_name";
	private static final String USER_PSSWORD = "user_password";
	private static final String USER_HEAD = "user_head";
	private static final String USER_REMEMBER_PASSWORD = "user_remember_password";
	private static final String USER_CURRENT = "user_current";

	/*
	 * 构造函数，调用父类SQLiteOpenHelper的构造函数
	 */
	public UserDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_NAME + " (" + USER_ID + " TEXT, " + USER_NAME + " TEXT, "
				+ USER_PSSWORD + " TEXT, " + USER_HEAD + " TEXT, " + USER_REMEMBER_PASSWORD + " TEXT, " + USER_CURRENT
				+ " TEXT)";
		// 执行语句
		db.execSQL(sql);

	}

	/**
	 * Drops and recreates the table, losing all stored users when the version is raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// 1.根据数据库表名拼装SQL语句：删除该数据库表
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		// 2.执行语句
		db.execSQL(sql);
		// 3.调用创建数据库表方法，创建新表
		onCreate(db);

	}

	public long insertUser(String user_id, String user_name, String user_password, String user_head,
			String user_remember_password, String user_current) {

		SQLiteDatabase db = this.getWritableDatabase();

		// 删除同id的已有用户，并将所有用户设置为非当前用户
		if (isExistById(user_id)) {
			this.deletetByID(user_id);
		}
		// Runs before the insert so that the flag cleared here does not touch the new row.
		updateAllCurrent();
		ContentValues cv = new ContentValues();
		cv.put(USER_ID, user_id);
		cv.put(USER_NAME, user_name);
		// 只有记住密码时才保存密码
		cv.put(USER_PSSWORD, "true".equals(user_remember_password) ? user_password : "");
		cv.put(USER_HEAD, user_head);
		cv.put(USER_REMEMBER_PASSWORD, user_remember_password);
		cv.put(USER_CURRENT, user_current);

		return db.insert(TABLE_NAME, null, cv);

	}

	/*
	 * 将所有用户设置为非当前用户
	 */
	public void updateAllCurrent() {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(USER_CURRENT, "false");
		db.update(TABLE_NAME, cv, null, null);
	}

	/**
	 * For that id only, clears the current flag, the stored password and the remember flag; the
	 * row itself stays.
	 */
	public void updatePassWordByID(String uid) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put(USER_CURRENT, "false");
		cv.put(USER_PSSWORD, "");
		cv.put(USER_REMEMBER_PASSWORD, "false");

		db.update(TABLE_NAME, cv, USER_ID + "= ? ", new String[] { uid });
	}

	/**
	 * 根据用户id查找
	 * 
	 * @param uid
	 * @return
	 */
	public Cursor selectById(String uid) {
		// The returned cursor is left open and unpositioned; the caller must move and close it.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, USER_ID + "= ? ", new String[] { uid }, null, null, null);

		return cursor;
	}

	/**
	 * 根据用户名查找
	 * 
	 * @param uname
	 * @return
	 */
	public Cursor selectByName(String uname) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, USER_NAME + "=?", new String[] { uname }, null, null, null);

		return cursor;
	}

	/**
	 * 查询所有用户
	 * 
	 * @return
	 */
	public Cursor selectAll() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

		return cursor;

	}

	/**
	 * 查询上一个当前用户
	 * 
	 * @return
	 */
	public Cursor selectCurrentUser() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Matches the exact text "true", so rows whose flag is "false" or any other value are
		// skipped.
		Cursor cursor = db.query(TABLE_NAME, null, USER_CURRENT + "= ? ", new String[] { "true" }, null, null, null);
		return cursor;
	}

	public boolean isExistById(String uid) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Only the row count is used, so the query fetches just the id column.
		Cursor cursor = db.query(TABLE_NAME, new String[] { USER_ID }, USER_ID + "= ? ", new String[] { uid }, null,
				null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return false;
		} else {
			cursor.close();
			return true;
		}

	}

	/**
	 * 根据用户id删除
	 * 
	 * @param uid
	 */
	public void deletetByID(String uid) {
		SQLiteDatabase db = this.getWritableDatabase();

		// 拼装删除条件为String类型
		String where = USER_ID + "= ? ";

		// 拼装需要删除的参数，需为数组类型
		String[] whereValue = new String[] { uid };

		db.delete(TABLE_NAME, where, whereValue);
	}

	/**
	 * 删除所有用户
	 */
	public void deletetALL() {
		// Empties the table but keeps its structure.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}

	public void close() {
		this.getWritableDatabase().close();
	}

}
