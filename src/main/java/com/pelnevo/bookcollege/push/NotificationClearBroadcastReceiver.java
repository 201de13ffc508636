/*
 * Service that takes the "notiId" extra of each start and passes it as the "messageId" parameter,
 * with the DeleteMobileMessage server action and a handler, to AsyncHttpClientMgrNonModel. The
 * handler stops the service when it reports success or failure, whatever the reply holds, and a
 * start without a usable id stops at once.
 */
package com.pelnevo.bookcollege.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClearBroadcastReceiver extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding returns no interface, so the service is driven only through start requests.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A restart of the killed service brings no intent.
		String strNotiId = intent == null ? null : intent.getStringExtra("notiId");
		// A missing or empty id sends no request, and the service stops.
		if (strNotiId != null && !strNotiId.equals("")) {
			clear(strNotiId);
		} else {
			stopSelf();
		}
	}

	private void clear(String MesageId) {
		MyHandler hand = new MyHandler() {
			@Override
			public void success(Message msg) {
				Bundle data = msg.getData();
				// The reply text arrives in the message bundle under "info".
				String val = data.getString("info");
				try {
					JSONObject jsonObj = new JSONObject(val);
					int result = jsonObj.getInt("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This runs after a parse error too, so each reply ends the service.
				stopSelf();
			}

			@Override
			public void failed(Message msg) {
				stopSelf();
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("messageId", MesageId));
		new AsyncHttpClientMgrNonModel(
				ServerAction.DeleteMobileMessage, params, hand);
	}

}
