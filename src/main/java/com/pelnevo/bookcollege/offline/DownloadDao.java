/*
 * Stores, per download URL, how many bytes have been fetched so far, in a download_size table
 * inside the shared DownloadDB database.
 */
package com.pelnevo.bookcollege.offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevo.bookcollege.database.DownloadDB;

/**
 * 按 URL 记录已下载的字节数，表放在 DownloadDB 的数据库里。
 */
public class DownloadDao {
	private DownloadDB db;

	public DownloadDao(Context context) {
		db = DownloadDB.getInstance(context);
		// The table is created here, so every later update can assume it exists. IF NOT EXISTS
		// keeps repeated construction harmless.
		db.getWritableDatabase().execSQL(
				"CREATE TABLE IF NOT EXISTS download_size (DownloadUrl TEXT PRIMARY KEY, CurrentSize INTEGER)");
	}

	public void updateCurrentSizeByUrl(String url, long currentSize) {
		SQLiteDatabase database = db.getWritableDatabase();
		// INSERT OR REPLACE on the URL primary key makes this an upsert: the first call adds a row
		// and later calls overwrite its size.
		database.execSQL("INSERT OR REPLACE INTO download_size (DownloadUrl, CurrentSize) VALUES (?, ?)",
				new Object[] { url, currentSize });
	}
}
