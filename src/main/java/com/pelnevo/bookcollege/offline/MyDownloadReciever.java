/*
 * Listens for download broadcasts and records them in DownloadDB for the current user. Progress
 * (type 0) stores the percentage and completion (type 1) sets status 3, each on a new thread so
 * database work stays off onReceive. Errors (type 6) are only logged, and any other type is
 * ignored.
 */
package com.pelnevo.bookcollege.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnevo.bookcollege.database.DownloadDB;
import com.pelnevo.bookcollege.sp.UserSP;

public class MyDownloadReciever extends BroadcastReceiver {
	private String tagString = "MyDownloadReciever";
	private DownloadDB db;
	private ServiceManager serviceManager; 
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent != null
				&& intent.getAction().equals(
						DownloadConstants.RECEIVER_ACTION)) {
			// -1 when the extra is missing, which falls to the default case.
			int type = intent.getIntExtra("type", -1);
			// The user ID is read before the threads start; Integer.valueOf inside them needs it
			// numeric.
			final String uid =new UserSP(context).getUserID();
			switch (type) {
			case 0:
				new Thread(){
					@Override
					public void run() {
						final String url = intent.getStringExtra("url");
						String process = intent.getStringExtra("process_progress");
						Log.e("download", "process:"+process);
						db = DownloadDB.getInstance(context);
						// The progress arrives as a String from the sender and is parsed here.
						db.updateProgressByUid(Integer.valueOf(uid), Integer.valueOf(process), url);
					}
				}.start();
				break;
			case 1:
				new Thread(){
					public void run() {
						final String url = intent.getStringExtra("url");
						db = DownloadDB.getInstance(context);
						// Status 3 is written for a completed download.
						db.updateStatusByUid(Integer.valueOf(uid),3, url);
						Log.d(tagString, "complete");
					}
				}.start();
				break;
			case 6:
				intent.getStringExtra("url");
				String errorMsg = intent.getStringExtra("error_info");
				Log.d(tagString, "errorMsg:"+errorMsg);
				break;
			default:
				break;
			}
		}
	}
}
