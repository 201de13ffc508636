package com.pelnevo.bookcollege.offline;

public class NetworkUtils {

	/** 下载文件名：URL 最后一个 "/" 之后的部分 */
	public static String getFileNameFromUrl(String url) {
		// With no "/", lastIndexOf is -1, so the whole URL is returned. A trailing "/" gives an
		// empty name.
		return url.substring(url.lastIndexOf("/") + 1);
	}
}
