/*
 * Shared status codes, plus the action strings that tie download broadcasts to their receiver and
 * name the download service.
 */
package com.pelnevo.bookcollege.offline;

public class DownloadConstants {
	public static final int STATUS_DEFAULT = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_INSTALL = 2;
	public static final int STATUS_PAUSE = 3;
	public static final int STATUS_COMPLETE = 5;
	public static final String RECEIVER_ACTION = "com.pelnevo.bookcollege.download.receiver";
	public static final String SERVICE_ACTION = "com.pelnevo.bookcollege.offline.DownloadService";
}
