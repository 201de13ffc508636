/*
 * Shows a login screen that signs the user in with a typed user name and password, or through a
 * third-party platform authorized via ShareSDK. A password login posts the credentials to the
 * server through AsyncHttpClientMgr. On a result of 1 it stores the account in UserDB and the
 * profile in UserSP, sends an update broadcast and finishes with result code 1. Third-party
 * callbacks arrive off the UI thread and are forwarded through UIHandler to handleMessage, which
 * maps the platform to a numeric user type and calls requestLoginExternal. The user-name drop-down
 * is rebuilt from UserDB at start and after every server reply.
 */
package com.pelnevo.bookcollege;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.database.UserDB;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.DialogAlert_one_btn;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.util.KeyBoard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements Handler.Callback,View.OnClickListener,PlatformActionListener{
	
	private Context context = this;
	//用户名密码
	private AutoCompleteTextView login_edit_userName;
	private EditText login_edit_userPassword;
	//提示框
	private DialogAlert_one_btn dialog;
	
	private ImageView top_left;
	
	private CheckBox check_box_login_memory_password;
	
	private Button btn_login_forget_password;//忘记密码
	private Button btn_login;//登录
	private Button login_user_register;//用户注册
	
	//第三方登录
	private Button btn_weixin;
	private Button btn_renren;
	private Button btn_weibo;
	private Platform mPlatform;
	/**
	 * Message codes posted through UIHandler to handleMessage; only MSG_LOGIN leads to a server
	 * request, while the others only log or show a toast.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR= 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// ShareSDK is initialized before the platform lookups made by the click listeners
		// registered in initListener.
		ShareSDK.initSDK(this);
		initUI();
		initListener();
		initUserNameList();
	}

	private void initUI() {
		//头部
		top_left = (ImageView)findViewById(R.id.top_left);
		//用户名密码
		login_edit_userName = (AutoCompleteTextView)findViewById(R.id.login_edit_userName);
		login_edit_userPassword = (EditText)findViewById(R.id.login_edit_userPassword);
		//记住密码
		check_box_login_memory_password = (CheckBox)findViewById(R.id.check_box_login_memory_password);
		
		//忘记密码
		btn_login_forget_password = (Button)findViewById(R.id.btn_login_forget_password);
		//登录
		btn_login = (Button)findViewById(R.id.btn_login);
		//用户注册
		login_user_register = (Button)findViewById(R.id.login_user_register);
		
		//第三方用户登录
		btn_weixin = (Button)findViewById(R.id.btn_weixin);
		// Only the WeChat button is routed to this activity's own onClick; the Renren and Weibo
		// buttons get their own listeners in initListener.
		btn_weixin.setOnClickListener(this);
		btn_renren = (Button)findViewById(R.id.btn_renren);
		btn_weibo = (Button)findViewById(R.id.btn_weibo);
	}
	private void initListener() {
		ShareSDK.initSDK(context);
		//头部，后退按钮
		top_left.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//忘记密码
		btn_login_forget_password.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,FindPassWordActivity.class));
			}
		});
		//登陆
		btn_login.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				login();
			}
		});
		//注册
		login_user_register.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,RegisterByPhoneActivity.class));
			}
		});
		//人人登录
		btn_renren.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Platform renren = ShareSDK.getPlatform(context, Renren.NAME);
				authorize(renren);
			}
		});
		//微博登录
		btn_weibo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Platform weibo = ShareSDK.getPlatform(context, SinaWeibo.NAME);
				authorize(weibo);
			}
		});
		//选择用户名后响应事件
		login_edit_userName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				KeyBoard.hide(context, login_edit_userName);
				KeyBoard.hide(context, login_edit_userPassword);
				
				// Looks up the chosen name in the stored accounts. Column 4 is read as the text
				// flag true or false and column 2 as the saved password, so the password field is
				// filled only when the flag is true; a row saved with the box unchecked leaves the
				// field empty and the box unticked.
				UserDB db = new UserDB(context);
				Cursor cur = db.selectByName(login_edit_userName.getText().toString().trim());
				if(cur.moveToFirst()){
					login_edit_userPassword.setText(cur.getString(4).equals("true") ? cur.getString(2) : "");
					if(cur.getString(4).equals("true")){
						check_box_login_memory_password.setChecked(true);
					}else{
						check_box_login_memory_password.setChecked(false);
					}
				}
				// Cursor and database are closed even when no row matches the name.
				cur.close();
				db.close();
			}
		});
	}
	
	//登录
	private void login(){
		KeyBoard.hide(context, login_edit_userName);
		KeyBoard.hide(context, login_edit_userPassword);
		
		// Both values are trimmed, so a password of only spaces counts as empty and surrounding
		// spaces are never sent or stored.
		String userName = login_edit_userName.getText().toString().trim();
		String passWord = login_edit_userPassword.getText().toString().trim();
		if( ! userName.equals("") && ! passWord.equals("") ){
			requestLogin(userName, passWord);
		}else{
			NewToast.makeText(context, R.drawable.warning, "帐号密码不能为空!", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Posts username, pwd and device=1 to the Login action; the reply reaches myHandler.success as
	 * a JSON string under the key info.
	 */
	private void requestLogin(final String uname,final String password){
		MyHandler myHandler = new MyHandler(){
			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					int result = object.getInt("result");
					// Only a result of 1 counts as success; any other value shows the
					// wrong-credentials dialog and leaves the activity open for another try.
					if( result == 1 ){
						//获取用户
						UserDB db = new UserDB(context);
						//是否记忆密码
						String rememberPassword = check_box_login_memory_password.isChecked() ? "true" : "false";
						// The typed password is saved with the account whatever the checkbox
						// state; the flag only decides whether it is filled back in when the name
						// is picked later.
						db.insertUser(	object.getString("uid"),
										uname, 
										password, 
										object.getString("Photo"), 
										rememberPassword, 
										"true");
						db.close();
						//保存登录的用户名
						UserSP user = new UserSP(context);
						user.setUserID(object.getString("uid"));
						user.setUserName(object.getString("Realname"));
						user.setUserPhoto(object.getString("Photo"));
                        user.setNoReadMessageCount(object.getString("NoReadMessageCount"));
                        user.setAcceptMessage(object.getString("AcceptMessage"));
						//发广播更新界面
						Intent intent = new Intent();
						intent.setAction(BroadcastReceiverAction.ACTION_UPDATE_USERUI);
						intent.putExtra("type", "login");
						sendBroadcast(intent);
						//回执
						setResult(1);
						finish();
					}else{
						dialog = new DialogAlert_one_btn(context, "提示", 
								"用户名密码不正确",
								"确定", new View.OnClickListener(){
									public void onClick(View arg0) {
										dialog.dismiss();
									}
								});
					}
				} catch (JSONException e) {
					// A reply that is not valid JSON, or lacks one of the keys read above, lands
					// here and shows a toast instead of crashing.
					e.printStackTrace();
					NewToast.makeText(context, R.drawable.warning, "服务器交互异常", Toast.LENGTH_SHORT).show();
				}
				// Runs after both accepted and rejected replies, so an account just inserted
				// appears in the drop-down.
				initUserNameList();
			}
			public void failed(Message msg) {
				
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username",uname));
		params.add(new BasicNameValuePair("pwd",password));
		params.add(new BasicNameValuePair("device","1"));
		new AsyncHttpClientMgr(context, ServerAction.Login, params, myHandler ,true);
	}
	/**
	 * Follows the same flow as requestLogin, but posts the platform user name with userType to
	 * LoginExternal. On success it writes the profile only to UserSP and records the platform name
	 * with setExterlUsername; nothing goes into UserDB.
	 */
	private void requestLoginExternal(final String uname,final int userType){
		MyHandler myHandler = new MyHandler(){
			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					int result = object.getInt("result");
					if( result == 1 ){
						//保存登录的用户名
						UserSP user = new UserSP(context);
						user.setUserID(object.getString("uid"));
						Log.e("@@@", "name:"+object.getString("Realname"));
						user.setUserName(object.getString("Realname"));
						user.setUserPhoto(object.getString("Photo"));
						//User for third parties
						user.setExterlUsername(uname);
                        user.setNoReadMessageCount(object.getString("NoReadMessageCount"));
                        user.setAcceptMessage(object.getString("AcceptMessage"));
						//发广播更新界面
						Intent intent = new Intent();
						intent.setAction(BroadcastReceiverAction.ACTION_UPDATE_USERUI);
						intent.putExtra("type", "login");
						sendBroadcast(intent);
						//回执
						setResult(1);
						finish();
					}else{
						dialog = new DialogAlert_one_btn(context, "提示", 
								"用户名密码不正确",
								"确定", new View.OnClickListener(){
									public void onClick(View arg0) {
										dialog.dismiss();
									}
								});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					NewToast.makeText(context, R.drawable.warning, "服务器交互异常", Toast.LENGTH_SHORT).show();
				}
				initUserNameList();
			}
			public void failed(Message msg) {
				
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username",uname));
		params.add(new BasicNameValuePair("userType",userType+""));
		params.add(new BasicNameValuePair("device","1"));
		new AsyncHttpClientMgr(context, ServerAction.LoginExternal, params, myHandler ,true);
	}
	
	//初始化用户名下拉列表
	private void initUserNameList(){
		// Collects column 1 of every stored account, in cursor order, into a new adapter; an empty
		// table gives an empty drop-down.
		ArrayList<String> userNames = new ArrayList<String>();
		UserDB db = new UserDB(context);
		Cursor cur = db.selectAll();
		if(cur.moveToFirst()){
			do{
				userNames.add(cur.getString(1));
			}while(cur.moveToNext());
		}
		cur.close();
		db.close();
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, userNames);
		login_edit_userName.setAdapter(adapter);
	}

	/** 授权 */
	private void authorize(Platform plat) {
		// A platform that already holds a valid session with a non-empty user id skips the
		// authorization screen and goes straight to the login hand-off.
		if(plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (!TextUtils.isEmpty(userId)) {
				UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
				login(plat.getName(), plat.getDb().getUserName(), null);
				return;
			}
		}
		Log.e("@@@", "plat.isnotValid");
		// Otherwise this activity becomes the listener, and showUser(null) starts authorization
		// and requests the user's info, answered through onComplete, onError or onCancel.
		plat.setPlatformActionListener(this);
		// true不使用SSO授权，false使用SSO授权
		plat.SSOSetting(true);
		plat.showUser(null);
	}
	
	/**
	 * 在UI线程中处理第三方授权结果
	 */
	public boolean handleMessage(Message msg) {
		// Runs on the UI thread, so it may start the network request and show toasts.
		switch(msg.what) {
			case MSG_LOGIN: {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> user = (HashMap<String, Object>) msg.obj;
				String uname = user.get("username").toString();
				String plat = user.get("plat").toString();
				int type;
				// Maps the platform name to the server's user type: a Renren login sends userType
				// 2, and any name other than WeChat and Renren, such as Sina Weibo, becomes 3.
				if(plat.equals(Wechat.NAME)){
					type = 1;
				}else if(plat.equals(Renren.NAME)){
					type = 2;
				}else{
					type = 3;
				}
	            Log.e("@@@","uname:"+uname);
				
				requestLoginExternal(uname, type);
		}
		break;
			case MSG_AUTH_CANCEL: {
				System.out.println("-------MSG_AUTH_CANCEL--------");
			}
			break;
			case MSG_AUTH_ERROR: {
				System.out.println("-------MSG_AUTH_ERROR--------");
				NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.external_login_error), Toast.LENGTH_SHORT).show();
			}
			break;
			case MSG_AUTH_COMPLETE: {
				System.out.println("--------MSG_AUTH_COMPLETE-------");
			}
			break;
		}
		// Returning false reports the message as not consumed by this callback.
		return false;
	}
	/**
	 * * 在这里非UI线程,不能直接用Toast
	 * * */
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// Only the user-info action started by showUser continues the login; the platform's stored
		// user name is passed on, and res is not carried into the message.
		if(action == Platform.ACTION_USER_INFOR) {
			Log.e("@@@", "onComplete");
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			login(platform.getName(), platform.getDb().getUserName(), res);
		}
		System.out.println(res);
        System.out.println("------User Name ---------"+platform.getDb().getUserName());
        System.out.println("------User ID ---------"+platform.getDb().getUserId());
	}

	/**
	 * * 在这里非UI线程,不能直接用Toast
	 * */
	public void onError(Platform platform, int action, Throwable t) {
		// Only failures of the user-info request are shown to the user, and they are shown through
		// the UI thread.
		if(action == Platform.ACTION_USER_INFOR) {
			Log.e("@@@", "onError");
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		t.printStackTrace();
	}

	public void onCancel(Platform platform, int action) {
		if(action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
			Log.e("@@@", "onCancel");
		}
	}
	
	/** 处理操作结果 */
	private void login(String plat, String username, HashMap<String, Object> userInfo) {
		// Packs the platform name and user name under the keys plat and username that
		// handleMessage reads, then posts them as MSG_LOGIN to the UI thread.
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("plat", plat);
		user.put("username", username);
		msg.obj = user;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onClick(View v) {
		// Handles clicks for views that use this activity as their listener; of those set in
		// initUI, only the WeChat button does.
		switch (v.getId()) {
		case R.id.btn_weixin:
			Platform weixin = new Wechat(this);
			authorize(weixin);
			break;

		default:
			break;
		}
	}
}
