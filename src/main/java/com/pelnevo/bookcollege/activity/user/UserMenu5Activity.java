/*
 * Settings screen that shows the cache size and offers a help toggle, a push-message toggle, an
 * about page, cache clearing and sign-out. onCreate binds the views and listeners, then measures
 * the folder at MyApplication.SdCardPath with FileUtil and shows the formatted size. The two
 * toggles start from stored values: push from the UserSP accept flag, where "0" is on and "1" is
 * off, and help from the "is_open_user" preference. Turning push on or off calls AcceptMessage,
 * which posts the choice and saves it locally only when the server answers result 1. Sign-out
 * clears the stored user, updates UserDB and broadcasts ACTION_UPDATE_USERUI with type "exit"
 * before closing.
 */
package com.pelnevo.bookcollege.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.database.UserDB;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.DialogAlert_two_btn;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.util.FileUtil;
import com.pelnevo.bookcollege.util.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMenu5Activity extends Activity {

	private Context context = UserMenu5Activity.this;

	private ImageView top_left;
	private TextView top_center;
	private Button top_right;
	/**
	 * Shared by the clear-cache and sign-out dialogs; each click replaces it, and their button
	 * listeners dismiss through this field.
	 */
	private DialogAlert_two_btn dialog;
	private LinearLayout app_exit;
	private CheckBox help_switch, push_switch;
	private RelativeLayout about_pelnevo_layout, about_pelnevo_cleardata_layout;
	/**
	 * HTML text handed to AboutPelnevoActivity as the "content" extra.
	 */
	private String about_detailString = "<p>读来读往是国内最受欢迎的热点内容个性化定制阅读平台，将国内外最热门图书、最受欢迎杂志、最权威微信等众多内容，用最炫、最酷的富媒体表现方式，按照用户意愿呈现，实现个性化定制和富媒体高交互，并拥有强大的活动分享功能。</p><br/><p>读来读往官方Q群：000000000</p><br/><p>联系方式</p><br/><p>400-000-0000</p><br/><p>support@company.example</p><br/><p>市场&内容合作</p><br/><p>000-00000000-0000</p><br/><p>partner@company.example</p>";
	private TextView cache_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_menu_5);
		initUI();
		initListener();

		// Runs after initUI because cache_tv is looked up there; if measuring throws, the label
		// keeps its layout text.
		File cacheFile = new File(MyApplication.SdCardPath);
		FileUtil fileUtil = new FileUtil();
		try {
			long cacheLength = fileUtil.getFileSize(cacheFile);
			cache_tv.setText(fileUtil.FormetFileSize(cacheLength));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initUI() {

		top_left = (ImageView) findViewById(R.id.top_left);
		cache_tv = (TextView) findViewById(R.id.cache_tv);
		top_center = (TextView) findViewById(R.id.top_center);
		top_center.setText(getString(R.string.user_menu5));
		top_right = (Button) findViewById(R.id.top_right);
		about_pelnevo_layout = (RelativeLayout) findViewById(R.id.about_pelnevo_layout);
		app_exit = (LinearLayout) findViewById(R.id.app_exit);
		help_switch = (CheckBox) findViewById(R.id.help_switch);
		push_switch = (CheckBox) findViewById(R.id.push_switch);

		UserSP userSP = new UserSP(context);
		// If the flag is neither "0" nor "1", the checkbox keeps its layout default. Because
		// listeners are attached later in initListener, restoring the state here sends no server
		// request.
		if (userSP.getAcceptMessage().equals("0")) {
			push_switch.setChecked(true);
		}

		if (userSP.getAcceptMessage().equals("1")) {
			push_switch.setChecked(false);
		}

		// Defaults to false when the preference was never saved.
		boolean is_open_user = PreferenceUtils.getPrefBoolean(context, "is_open_user", false);
		if (is_open_user) {
			help_switch.setChecked(true);
		} else {
			help_switch.setChecked(false);
		}
		about_pelnevo_cleardata_layout = (RelativeLayout) findViewById(R.id.about_pelnevo_cleardata_layout);
		top_right.setVisibility(View.GONE);

	}

	private void initListener() {

		top_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		about_pelnevo_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("content", about_detailString);
				intent.setClass(context, AboutPelnevoActivity.class);
				context.startActivity(intent);
			}
		});

		about_pelnevo_cleardata_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = new DialogAlert_two_btn(context, "程序提示", "清除缓存将删除已下载的所有数据信息", "确定", "取消",
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
								// Both image-loader caches are emptied before the app folder is
								// deleted. The label is then set to "0.00MB" directly rather than
								// measured again.
								ImageLoader.getInstance().clearMemoryCache();
								ImageLoader.getInstance().clearDiscCache();
								File file = new File(MyApplication.SdCardPath);
								FileUtil.deleteFile(file);
								cache_tv.setText("0.00MB");
							}
						}, new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								dialog.dismiss();

							}
						});
			}
		});

		app_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = new DialogAlert_two_btn(context, "程序提示", "确定注销用户?", "确定", "取消", new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						PreferenceUtils.setPrefBoolean(context, "is_first_in", true);
						// UserDB is opened, updated through updateAllCurrent and closed within
						// this handler.
						UserDB userDB = new UserDB(context);
						userDB.updateAllCurrent();
						userDB.close();
						// The stored user id, name and photo are all overwritten with empty
						// strings.
						new UserSP(context).setUserID("");
						new UserSP(context).setUserName("");
						new UserSP(context).setUserPhoto("");

						Intent intent = new Intent();
						intent.setAction(BroadcastReceiverAction.ACTION_UPDATE_USERUI);
						intent.putExtra("type", "exit");
						context.sendBroadcast(intent);
						finish();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
			}
		});

		help_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saved at once and only locally; no server call is made for this toggle.
				if (isChecked) {
					PreferenceUtils.setPrefBoolean(context, "is_open_user", true);
				} else {
					PreferenceUtils.setPrefBoolean(context, "is_open_user", false);
				}
			}
		});

		push_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked maps to "0" and unchecked to "1", the same mapping initUI reads back.
				if (isChecked) {
					AcceptMessage("0");
				} else {
					AcceptMessage("1");
				}
			}
		});

	}

	/**
	 * 是否接收消息
	 */
	private void AcceptMessage(final String accept) {
		// accept is final so the anonymous handler can store it after the server confirms.
		MyHandler myhandler = new MyHandler() {
			@Override
			public void success(Message msg) {
				Bundle bundle = msg.getData();
				String info = bundle.getString("info");
				try {
					JSONObject json = new JSONObject(info);
					int result = json.getInt("result");

					// Any result other than 1 leaves UserSP at its earlier value and only toasts
					// the server's "msg".
					if (result == 1) {
								new UserSP(context).setAcceptMessage(accept);
					} else {
						NewToast.makeText(context, R.drawable.warning, json.getString("msg"), Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(Message msg) {
				// Every call to failed is reported to the user as a network timeout.
				NewToast.makeText(context, R.drawable.warning, "网络超时", Toast.LENGTH_SHORT).show();
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("accept", accept));
		params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
		// The request starts in the constructor; the reply comes back through myhandler.
		new AsyncHttpClientMgr(context, ServerAction.AcceptMessage, params, myhandler, true);
	}

}
