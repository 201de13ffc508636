/*
 * Builds the user center: a header with avatar and name, a message button showing the unread
 * count, three shortcut rows, and a menu list built from three index-aligned arrays. Every click
 * goes through open, which swaps the target for LoginActivity when login is required and UserSP
 * holds an empty user ID. updateUser renders only from UserSP. An ACTION_UPDATE_USERUI broadcast
 * re-renders the screen, and for type "other" while logged in it also refetches the user detail
 * and unread count, each of which writes UserSP and renders again. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.pelnevo.bookcollege.activity.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.LoginActivity;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.JsonUtil;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心 (MainActivity 第一页)
 */
public class UserActivity extends Activity {

	private Context context = this;
	private Button btn_message;
	private RelativeLayout user_ly_top_2;
	private CircleImageView user_heard_img;
	private TextView user_heard_txt;
	private View ly_favorite, ly_shoppingcart, ly_order;
	private ListView user_listview;
	private UpdateReceiver receiver;

	//菜单: 修改密码, 帮助, 意见反馈, 设置
	private int[] menuNames = { R.string.user_menu1, R.string.user_menu2, R.string.user_menu4, R.string.user_menu5 };
	private int[] menuImgs = { R.drawable.user_safe, R.drawable.user_help, R.drawable.user_feedback, R.drawable.user_settings };
	private Class<?>[] menuActivitys = { UserMenu1Activity.class, UserMenu2Activity.class, UserMenu4Activity.class,
			UserMenu5Activity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		initUI();
		initListener();
		// Runs after initUI because it writes into the views that initUI looks up.
		updateUser();

		receiver = new UpdateReceiver();
		// Paired with unregisterReceiver in onDestroy; each registration needs exactly one
		// unregister.
		registerReceiver(receiver, new IntentFilter(BroadcastReceiverAction.ACTION_UPDATE_USERUI));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private void initUI() {
		btn_message = (Button) findViewById(R.id.btn_message);
		user_ly_top_2 = (RelativeLayout) findViewById(R.id.user_ly_top_2);
		user_heard_img = (CircleImageView) findViewById(R.id.user_heard_img);
		user_heard_txt = (TextView) findViewById(R.id.user_heard_txt);
		ly_favorite = findViewById(R.id.ly_favorite);
		ly_shoppingcart = findViewById(R.id.ly_shoppingcart);
		ly_order = findViewById(R.id.ly_order);
		user_listview = (ListView) findViewById(R.id.user_listview);

		// Each row maps "img" to a drawable id and "text" to the label; the adapter binds them to
		// R.id.img and R.id.text. Row position equals array index.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < menuNames.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", menuImgs[i]);
			map.put("text", getString(menuNames[i]));
			data.add(map);
		}
		user_listview.setAdapter(new SimpleAdapter(context, data, R.layout.layout_user_adapter_item,
				new String[] { "img", "text" }, new int[] { R.id.img, R.id.text }));
	}

	private void initListener() {
		//头像: 未登录去登录, 已登录去个人信息
		user_ly_top_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header always requires login, so a logged-out user lands on LoginActivity
				// instead.
				open(UserHeardSettingActivity.class, true);
			}
		});
		btn_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(MessageActivity.class, true);
			}
		});
		ly_favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(CollectActivity.class, true);
			}
		});
		ly_shoppingcart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(UserShoppingCartActivity.class, true);
			}
		});
		ly_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(UserOrderActivity.class, true);
			}
		});
		// Only position 0 requires login; the other menu entries open directly.
		user_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//修改密码需要登录
				open(menuActivitys[position], position == 0);
			}
		});
	}

	private void open(Class<?> cls, boolean needLogin) {
		// An empty user ID means logged out. For example, tapping favorites while logged out
		// starts LoginActivity instead of CollectActivity.
		if (needLogin && new UserSP(context).getUserID().equals("")) {
			cls = LoginActivity.class;
		}
		startActivity(new Intent(context, cls));
	}

	//按UserSP刷新界面
	private void updateUser() {
		UserSP userSP = new UserSP(context);
		// Logged out: shows the default image and "点击登录", and clears any unread badge.
		if (userSP.getUserID().equals("")) {
			user_heard_img.setImageResource(R.drawable.user_image);
			user_heard_txt.setText("点击登录");
			btn_message.setText("");
		} else {
			ImageLoader.getInstance().displayImage(userSP.getUserPhoto(), user_heard_img,
					MyApplication.commentImageOptions);
			String name = userSP.getUserName();
			// Falls back to getExterlUsername when the real name is empty.
			user_heard_txt.setText(name.equals("") ? userSP.getExterlUsername() : name);
			String count = userSP.getNoReadMessageCount();
			// A count of "" or "0" hides the badge; "3" shows "3".
			btn_message.setText(count.equals("") || count.equals("0") ? "" : count);
		}
	}

	//个人信息修改后: 重新取姓名和头像
	private void getUserDetail() {
		// On result 1, copies Realname and Photo into UserSP through JsonUtil.getString, which
		// turns a JSON null into "", then re-renders. Other results and failed requests leave
		// UserSP unchanged.
		MyHandler handler = new MyHandler() {
			@Override
			public void success(Message msg) {
				try {
					JSONObject object = new JSONObject(msg.getData().getString("info"));
					if (object.getInt("result") == 1) {
						JSONObject data = object.getJSONObject("data");
						UserSP userSP = new UserSP(context);
						userSP.setUserName(JsonUtil.getString(data.getString("Realname")));
						userSP.setUserPhoto(JsonUtil.getString(data.getString("Photo")));
						updateUser();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(Message msg) {
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
		new AsyncHttpClientMgrNonModel(ServerAction.GetUserDetail, params, handler);
	}

	//未读消息数
	private void getNoReadMessageCount() {
		MyHandler handler = new MyHandler() {
			@Override
			public void success(Message msg) {
				try {
					JSONObject object = new JSONObject(msg.getData().getString("info"));
					if (object.getInt("result") == 1) {
						// Stores the count string as received; updateUser then decides whether to
						// show it.
						new UserSP(context).setNoReadMessageCount(object.getString("NoReadMessageCount"));
						updateUser();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(Message msg) {
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
		new AsyncHttpClientMgrNonModel(ServerAction.GetNoReadMessageCount, params, handler);
	}

	class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-renders on every broadcast. The two network refreshes run only for type "other"
			// with a logged-in user, and each calls updateUser again when it returns.
			updateUser();
			//个人信息修改/消息已读/清空等: 重新取用户信息和未读数
			if ("other".equals(intent.getStringExtra("type")) && !new UserSP(context).getUserID().equals("")) {
				getUserDetail();
				getNoReadMessageCount();
			}
		}
	}
}
