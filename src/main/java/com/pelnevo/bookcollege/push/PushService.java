/*
 * Service that, on each start, fetches new messages for the stored user and shows each one as a
 * system notification. It first reads UserSP: an AcceptMessage of "1", or a user id of "" or "0",
 * stops it with no request. The reply handler posts one notification per dataList entry, keyed by
 * its MessageId, and for each one starts NotificationClearBroadcastReceiver with that id. After
 * success, failure or a parse error the service stops itself.
 */
package com.pelnevo.bookcollege.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.pelnevo.bookcollege.MainActivity;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.sp.UserSP;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {

	/**
	 * Same object as this; the handler below passes it wherever a Context is needed.
	 */
	private Context context = PushService.this;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	// 如果不是连续调用startService则只会调用一次此方法
	@Override
	public void onCreate() {
		super.onCreate();
	}

	// 如果Serivce又再一次启动，而之前Service的onCreate方法还没来得及走 就再一次启动了onStart方法
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// 获取需要推送的内容列表
		GetNewMessage();
	}

	private void GetNewMessage() {
		UserSP user = new UserSP(context);
		// UserSP returns "0" when nothing is stored, so only an explicit "1" skips the fetch.
		if (user.getAcceptMessage().equals("1")){
			stopSelf();
			return;
		}
		// "" is UserSP's default when no id was saved, and both values mean there is no user to
		// fetch for.
		if (user.getUserID().equals("0") || user.getUserID().equals("")) {
			stopSelf();
			return;
		}
		MyHandler hand = new MyHandler() {
			@Override
			public void success(Message msg) {
				Bundle data = msg.getData();
				String val = data.getString("info");
				try {
					JSONObject jsonObj = new JSONObject(val);
					int result = jsonObj.getInt("result");
					// Any other result posts nothing, yet still reaches stopSelf below.
					if (result == 1) {
						JSONArray dataList = jsonObj.getJSONArray("dataList");
						NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						// One PendingIntent serves every notification in this batch, and
						// SINGLE_TOP reuses MainActivity when it is already on top.
						Intent nitent = new Intent(getApplicationContext(), MainActivity.class);
						nitent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// PendingIntent就是一个intent的加强版，点击的时候需要某个Activity去激活的时候用到
						PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, nitent, 0);
						// An empty dataList posts nothing.
						for (int i = 0; i < dataList.length(); i++) {
							Notification noti = new Notification.Builder(context)
									.setTicker("您有新的消息")
									.setContentTitle(context.getString(R.string.app_name))
									.setContentText(dataList.getJSONObject(i).getString("Content"))
									.setContentIntent(pi)
									.setAutoCancel(true)
									.setSmallIcon(R.drawable.ic_launcher)
									.setWhen(System.currentTimeMillis())
									.setLargeIcon(
											BitmapFactory.decodeResource(
													getResources(),
													R.drawable.ic_launcher))
									.build();
							// The id is the message's own id, so a later fetch adds to the
							// notifications not yet opened instead of replacing them.
							manager.notify(dataList.getJSONObject(i).getInt("MessageId"), noti);
							// 通知服务端删除已推送的消息
							Intent clearIntent = new Intent(context, NotificationClearBroadcastReceiver.class);
							clearIntent.putExtra("notiId", dataList.getJSONObject(i).getString("MessageId"));
							startService(clearIntent);
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A JSON error partway through leaves the notifications already posted in place.
				stopSelf();
			}

			@Override
			public void failed(Message msg) {
				stopSelf();
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", user.getUserID()));
		// The "type" value is fixed at "0" for this request.
		params.add(new BasicNameValuePair("type", "0"));
		new AsyncHttpClientMgrNonModel(ServerAction.GetNewMessageList, params, hand);
	}

}
