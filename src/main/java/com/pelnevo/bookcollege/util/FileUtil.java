/*
 * Recursively deletes a file or directory tree, sums sizes across a tree, and formats a byte count
 * as megabytes.
 */
package com.pelnevo.bookcollege.util;

import java.io.File;
import java.util.Locale;

public class FileUtil {

	/**
	 * 删除文件或整个目录
	 */
	public static void deleteFile(File file) {
		// Children are deleted first, because a directory that still has entries cannot be
		// deleted.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		// The result of delete is ignored, so failures are silent.
		file.delete();
	}

	/**
	 * 文件或目录（递归）的大小，单位字节
	 */
	public long getFileSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		// listFiles can return null, for example on an I/O error, and that directory then counts
		// as 0 bytes.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFileSize(child);
			}
		}
		return size;
	}

	/**
	 * 格式化为 "0.00MB"
	 */
	public String FormetFileSize(long size) {
		// Example: 1572864 bytes gives "1.50MB". Locale.US keeps the decimal separator a period.
		return String.format(Locale.US, "%.2fMB", size / 1048576.0);
	}
}
