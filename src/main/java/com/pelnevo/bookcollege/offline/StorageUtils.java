/*
 * Locates the book download folder on external storage, checks that the storage is mounted and
 * writable, and creates the folder when needed.
 */
package com.pelnevo.bookcollege.offline;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 书籍 zip 的下载目录（外部存储），FILE_ROOT 以 "/" 结尾。
 */
public class StorageUtils {

	/**
	 * This is evaluated once, when the class loads.
	 */
	public static final String FILE_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/pelnevo/bookcollege/books/";

	public static boolean isSDCardPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSdCardWrittenable() {
		// Mounted alone is not enough; the storage root must also report that it can be written.
		return isSDCardPresent() && Environment.getExternalStorageDirectory().canWrite();
	}

	public static void mkdir() throws IOException {
		File dir = new File(FILE_ROOT);
		// An existing directory passes without calling mkdirs. Otherwise a false return from
		// mkdirs becomes an IOException.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("mkdir failed: " + FILE_ROOT);
		}
	}
}
