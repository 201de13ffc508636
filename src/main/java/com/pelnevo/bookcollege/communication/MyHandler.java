/*
 * Base handler that routes the two result codes to abstract callbacks.
 */
package com.pelnevo.bookcollege.communication;

import android.os.Handler;
import android.os.Message;

public abstract class MyHandler extends Handler {
	public static final int MSG_FAILED = 0;
	public static final int MSG_SUCCESS = 1;
	public static final int MSG_TRY_AGAIN = 2;

	public MyHandler() {
		super();
	}

	@Override
	public void handleMessage(Message msg) {
		// Other codes, including MSG_TRY_AGAIN, reach neither callback and only pass to Handler's
		// default.
		switch (msg.what) {
		case MyHandler.MSG_SUCCESS:
			success(msg);
			break;
		case MyHandler.MSG_FAILED:
			failed(msg);
			break;
		}
		super.handleMessage(msg);
	}

	public abstract void failed(Message msg);

	public abstract void success(Message msg);
}
