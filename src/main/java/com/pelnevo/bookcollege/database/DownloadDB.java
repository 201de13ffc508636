/*
 * Keeps a SQLite table of downloaded books, one row per insert, with each row's user id, book
 * details, download URL, progress, download status, cart status and update time. Updates and
 * deletes select rows by user id plus URL, and getDownloadModel also by book id. getStatus and
 * getCartStatus match the URL alone and read the first row found. Every method assigns the shared
 * db field itself through getWritableDatabase or getReadableDatabase, so open() need not be called
 * first. getLastReadByUid depends on updateTimeByUid, the only method that writes UpdateTime.
 */
package com.pelnevo.bookcollege.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelnevo.bookcollege.model.DownloadModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadDB extends SQLiteOpenHelper {

	// 数据库版本标识
	private static final int DB_VERSION = 1;

	// 数据库名
	private static final String DB_NAME = "download_db";
	private static final String TB_NAME = "download_tb";
	private static final String ID_STRING = "Id";
	private static final String USER_ID = "Uid";
	private static final String BOOK_ID = "BookId";
	private static final String BOOK_VERSION = "BookVersion";
	private static final String BOOK_NAME = "BookName";
	private static final String BOOK_COVER = "BookCover";
	private static final String TIME_STRING = "UpdateTime";
	private static final String DOWNLOAD_URL = "DownloadUrl";
	private static final String BOOK_FROM = "BookFrom";
	private static final String BOOK_AUTHOR = "BookAuthor";
	private static final String DOWNLOAD_STATUS = "DownloadStatus";
	private static final String DOWNLOAD_PROGRESS = "Progress";
	private static final String CARTSTATUS = "CartStatus";

	private SQLiteDatabase db;
	/**
	 * Created by the first getInstance call and returned by every later one, whatever Context is
	 * passed then.
	 */
	private static DownloadDB instance = null;

	public DownloadDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		Log.d("@@@", "DownloadDB");
		// Opening here creates the database file and runs onCreate at construction rather than on
		// the first query.
		getWritableDatabase();
	}

	public static DownloadDB getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadDB(context);
		}
		return instance;
	}

	public void open() {
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("@@@", "database oncreate");
		// Id is the only key and nothing is unique, so inserting the same user and URL twice gives
		// two rows. UpdateTime defaults to an empty string and Progress to 0 until updated.
		String sql = "CREATE TABLE IF NOT EXISTS " + TB_NAME + " (" + ID_STRING + " INTEGER "
				+ " PRIMARY KEY AUTOINCREMENT, " + USER_ID + " INTEGER, " + BOOK_ID + " INTEGER, " + BOOK_NAME
				+ " TEXT, " + BOOK_COVER + " TEXT, " + BOOK_VERSION + " INTEGER, " + TIME_STRING
				+ " DATETIME DEFAULT ''" + ", " + DOWNLOAD_URL + " TEXT, " + BOOK_FROM + " TEXT, " + BOOK_AUTHOR
				+ " TEXT, " + DOWNLOAD_PROGRESS + " INTEGER DEFAULT '0', " + DOWNLOAD_STATUS + " INTEGER,"
				+ CARTSTATUS + " INTEGER" + ")";

		db.execSQL(sql);

	}

	/**
	 * Does nothing, so raising DB_VERSION would keep the existing table and its columns unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails; UpdateTime is left at its
	 * empty default.
	 */
	public long insert(int Uid, int BookId, String BookName, String BookFrom, String BookAuthor, String BookCover,
			int BookVersion, String DownloadUrl, int DownloadPROGRESS, int DownloadStatus, int CartStatus) {
		db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put(USER_ID, Uid);
		cv.put(BOOK_ID, BookId);
		cv.put(BOOK_NAME, BookName);
		cv.put(BOOK_COVER, BookCover);
		cv.put(BOOK_VERSION, BookVersion);
		cv.put(DOWNLOAD_URL, DownloadUrl);
		cv.put(BOOK_FROM, BookFrom);
		cv.put(BOOK_AUTHOR, BookAuthor);
		cv.put(DOWNLOAD_PROGRESS, DownloadPROGRESS);
		cv.put(DOWNLOAD_STATUS, DownloadStatus);
		cv.put(CARTSTATUS, CartStatus);

		return db.insert(TB_NAME, null, cv);
	}

	/**
	 * Selection arguments are strings, so for bookId 12 and uid 3 they are {"12", "3", url}.
	 * Returns null when no row matches, else the first row; URL and book version are not copied
	 * into the model.
	 */
	public DownloadModel getDownloadModel(int bookId, int uid, String url) {
		db = getReadableDatabase();
		DownloadModel model = null;
		Log.d("@@@", "bookId:" + bookId + "uid:" + uid + "url:" + url);
		String where = BOOK_ID + "=? and " + USER_ID + "=? and " + DOWNLOAD_URL + "=?";
		String[] whereValue = { bookId + "", uid + "", url };

		Cursor cursor = db.query(TB_NAME, null, where, whereValue, null, null, null);
		if (cursor.moveToFirst()) {
			// 1.2、有记录，返回DownloadModel实例
			model = new DownloadModel();
			model.setBookId(cursor.getInt(cursor.getColumnIndex(BOOK_ID)));
			model.setBookName(cursor.getString(cursor.getColumnIndex(BOOK_NAME)));
			model.setBookCover(cursor.getString(cursor.getColumnIndex(BOOK_COVER)));
			model.setBookFrom(cursor.getString(cursor.getColumnIndex(BOOK_FROM)));
			model.setLastTime(cursor.getString(cursor.getColumnIndex(TIME_STRING)));
			model.setDownloadStatus(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATUS)));
			model.setProgress(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_PROGRESS)));
			model.setAuthor(cursor.getString(cursor.getColumnIndex(BOOK_AUTHOR)));
			model.setCartStatus(cursor.getInt(cursor.getColumnIndex(CARTSTATUS)));
			cursor.close();
		} else {
			// 1.1、无记录，返回null
			cursor.close();
		}
		return model;
	}

	/**
	 * Returns every row of that user in query order, or an empty list, never null.
	 */
	public ArrayList<DownloadModel> getDownloadModels(int uid) {
		db = getReadableDatabase();

		ArrayList<DownloadModel> downloadModels = new ArrayList<DownloadModel>();

		String where = USER_ID + "=? ";

		String[] whereValue = { uid + "" };

		Cursor cursor = db.query(TB_NAME, null, where, whereValue, null, null, null);

		while (cursor.moveToNext()) {

			DownloadModel model = new DownloadModel();
			model.setBookId(cursor.getInt(cursor.getColumnIndex(BOOK_ID)));
			model.setBookName(cursor.getString(cursor.getColumnIndex(BOOK_NAME)));
			model.setBookCover(cursor.getString(cursor.getColumnIndex(BOOK_COVER)));
			model.setBookVersion(cursor.getInt(cursor.getColumnIndex(BOOK_VERSION)));
			model.setLastTime(cursor.getString(cursor.getColumnIndex(TIME_STRING)));
			model.setBookFrom(cursor.getString(cursor.getColumnIndex(BOOK_FROM)));
			model.setLastTime(cursor.getString(cursor.getColumnIndex(TIME_STRING)));
			model.setDownloadStatus(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATUS)));
			model.setProgress(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_PROGRESS)));
			model.setUrl(cursor.getString(cursor.getColumnIndex(DOWNLOAD_URL)));
			model.setCartStatus(cursor.getInt(cursor.getColumnIndex(CARTSTATUS)));

			downloadModels.add(model);

		}
		cursor.close();

		return downloadModels;
	}

	/**
	 * Matches the URL for any user and returns the first row's status, or -1 when no row has that
	 * URL.
	 */
	public int getStatus(String url) {
		db = getReadableDatabase();

		Cursor cursor = db.query(TB_NAME, null, DOWNLOAD_URL + "=?", new String[] { url }, null, null, null);

		if (cursor.moveToFirst()) {
			// 1.2、有记录，返回Status
			int statu = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATUS));
			cursor.close();
			return statu;
		} else {
			// 1.1、无记录，返回-1
			cursor.close();
			return -1;
		}

	}

	/**
	 * Same lookup as getStatus but returns CartStatus, again -1 when the URL is unknown.
	 */
	public int getCartStatus(String url) {
		db = getReadableDatabase();

		Cursor cursor = db.query(TB_NAME, null, DOWNLOAD_URL + "=?", new String[] { url }, null, null, null);

		if (cursor.moveToFirst()) {
			// 1.2、有记录，返回Status
			int cartstatu = cursor.getInt(cursor.getColumnIndex(CARTSTATUS));
			cursor.close();
			return cartstatu;
		} else {
			// 1.1、无记录，返回-1
			cursor.close();
			return -1;
		}

	}

	/**
	 * Removes only that user's rows for the URL; other users' rows with the same URL stay.
	 */
	public void deleteBook(int uid, String url) {
		db = getWritableDatabase();

		String where = USER_ID + "=? and " + DOWNLOAD_URL + "=?";

		String[] whereValue = { uid + "", url };

		db.delete(TB_NAME, where, whereValue);
	}

	/**
	 * Removes all of the user's download rows at once.
	 */
	public void deleteBookByUid(int uid) {
		db = getWritableDatabase();

		String where = USER_ID + "=?";

		String[] whereValue = { uid + "" };

		db.delete(TB_NAME, where, whereValue);
	}

	/**
	 * Updates every row matching user and URL; when none match, nothing changes and no error is
	 * raised.
	 */
	public void updateStatusByUid(int uid, int status, String url) {
		db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(DOWNLOAD_STATUS, status);

		String where = USER_ID + "=? and " + DOWNLOAD_URL + "=?" + " ";

		String[] whereValue = { uid + "", url };

		db.update(TB_NAME, cv, where, whereValue);
	}

	/**
	 * Same selection as updateStatusByUid, writing CartStatus instead.
	 */
	public void updateCartStatusById(int uid, int cartStatus, String url) {
		db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(CARTSTATUS, cartStatus);

		String where = USER_ID + "=? and " + DOWNLOAD_URL + "=?" + " ";

		String[] whereValue = { uid + "", url };

		db.update(TB_NAME, cv, where, whereValue);
	}

	/**
	 * Writes the given progress value as is; no range is checked here.
	 */
	public void updateProgressByUid(int uid, int progress, String url) {

		db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(DOWNLOAD_PROGRESS, progress);

		String where = USER_ID + "=? and " + DOWNLOAD_URL + "=?" + " ";

		String[] whereValue = { uid + "", url };

		db.update(TB_NAME, cv, where, whereValue);
	}

	public void updateTimeByUid(int uid, String url) {
		// The zero-padded, fixed-width pattern makes text order match time order, which the ORDER
		// BY in getLastReadByUid relies on. The time comes from the device clock in its default
		// zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(TIME_STRING, dateFormat.format(date));

		String where = USER_ID + "=? and " + DOWNLOAD_URL + "=?" + " ";

		String[] whereValue = { uid + "", url };

		db.update(TB_NAME, cv, where, whereValue);
	}

	public List<DownloadModel> getLastReadByUid(int uid) {
		List<DownloadModel> temp = new ArrayList<DownloadModel>();
		db = getReadableDatabase();

		// The text '3' is compared with the INTEGER DownloadStatus column, and SQLite converts it
		// to 3 through column affinity. Descending order puts rows whose UpdateTime is still empty
		// last, and at most five rows come back.
		String sql = "select * from " + TB_NAME + " where " + USER_ID + "=? and DownloadStatus = '3' order by "
				+ TIME_STRING + " desc limit 5";

		Cursor cursor = db.rawQuery(sql, new String[] { uid + "" });

		while (cursor.moveToNext()) {
			DownloadModel model = new DownloadModel();
			model.setBookId(cursor.getInt(cursor.getColumnIndex(BOOK_ID)));
			model.setBookName(cursor.getString(cursor.getColumnIndex(BOOK_NAME)));
			model.setBookCover(cursor.getString(cursor.getColumnIndex(BOOK_COVER)));
			model.setBookFrom(cursor.getString(cursor.getColumnIndex(BOOK_FROM)));
			model.setLastTime(cursor.getString(cursor.getColumnIndex(TIME_STRING)));
			model.setAuthor(cursor.getString(cursor.getColumnIndex(BOOK_AUTHOR)));
			model.setUrl(cursor.getString(cursor.getColumnIndex(DOWNLOAD_URL)));
			model.setBookVersion(cursor.getInt(cursor.getColumnIndex(BOOK_VERSION)));
			temp.add(model);
		}
		cursor.close();
		return temp;

	}

	/**
	 * Closes the shared connection; any later method call reopens it through getWritableDatabase
	 * or getReadableDatabase.
	 */
	public void close() {
		this.getWritableDatabase().close();
	}

}
