/*
 * Stores payment orders in a SQLite table with order id, payment type, user id and payment order
 * number, through a single shared helper from getInstance. Rows are added by insert, listed per
 * user by getOrderModels and removed by payment order number with deleteBook. The table has no
 * key, so repeated inserts give duplicate rows.
 */
package com.pelnevo.bookcollege.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnevo.bookcollege.model.PayOrderModel;

import java.util.ArrayList;

public class OrderDB extends SQLiteOpenHelper {

	// 数据库名称
	private static final String DATABASE_NAME = "orderdb";
	// 数据库版本
	private static final int DATABASE_VERSION = 1;
	// 数据库表名
	private static final String TABLE_NAME = "order_table";
	// 数据库字段
	private static final String ORDER_ID = "order_id";
	private static final String PAY_TYPE = "payType";
	private static final String USER_ID = "Uid";
	private static final String PAY_ORDER_NO = "payOrderNo";

	private SQLiteDatabase db;

	private static OrderDB instance = null;

	public OrderDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		getWritableDatabase();
	}

	/**
	 * Returns the instance made by the first call, ignoring the Context of later calls.
	 */
	public static OrderDB getInstance(Context context) {
		if (instance == null) {
			instance = new OrderDB(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_NAME + " (" + ORDER_ID + " TEXT, " + PAY_TYPE + " INTEGER, " + USER_ID
				+ " TEXT, " + PAY_ORDER_NO + " TEXT)";
		// 执行语句
		db.execSQL(sql);
	}

	/**
	 * Drops and recreates the table, so all stored orders are lost when DATABASE_VERSION is
	 * raised.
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

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long insert(String uid, String orderId, int payType, String payOrderNo) {

		db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(ORDER_ID, orderId);
		cv.put(PAY_TYPE, payType);
		cv.put(PAY_ORDER_NO, payOrderNo);
		cv.put(USER_ID, uid);

		return db.insert(TABLE_NAME, null, cv);

	}

	/**
	 * Returns an empty list when the user has no orders; the user id is not set on the models.
	 */
	public ArrayList<PayOrderModel> getOrderModels(String uid) {
		db = getReadableDatabase();

		ArrayList<PayOrderModel> orderModels = new ArrayList<PayOrderModel>();

		String where = USER_ID + "=? ";

		String[] whereValue = { uid };

		Cursor cursor = db.query(TABLE_NAME, null, where, whereValue, null, null, null);

		while (cursor.moveToNext()) {

			PayOrderModel model = new PayOrderModel();

			model.setOrderId(cursor.getString(cursor.getColumnIndex(ORDER_ID)));
			model.setPayType(cursor.getInt(cursor.getColumnIndex(PAY_TYPE)));
			model.setPayOrderNo(cursor.getString(cursor.getColumnIndex(PAY_ORDER_NO)));

			orderModels.add(model);

		}
		cursor.close();

		return orderModels;
	}

	/**
	 * Deletes every row with that payment order number, whatever its user.
	 */
	public void deleteBook(String payOrderNo) {
		db = getWritableDatabase();

		String where = PAY_ORDER_NO + "=? ";

		String[] whereValue = { payOrderNo };

		db.delete(TABLE_NAME, where, whereValue);
	}

}
