/*
 * Changes the stored user's password. The save button hides the keyboard and requires all three
 * fields, with the new password matching its confirmation, before it posts the old and new
 * passwords with the user ID. On result 1 the fields are cleared and a dialog opens; its button
 * updates the local user record, clears the stored ID, name and photo, and broadcasts a UI
 * refresh. Any other result is reported as a wrong old password.
 */
package com.pelnevo.bookcollege.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevo.bookcollege.R;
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
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMenu1Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_menu_1);

		initUI();
		initListener();
	}

	private ImageView top_left;
	private TextView top_center;
	private Button top_right;
	private EditText edit_password1;
	private EditText edit_password2;
	private EditText edit_password3;
	/**
	 * Kept as a field because the dialog's own button listener has to reach it to dismiss it.
	 */
	private DialogAlert_one_btn dialog_one;

	private Context context = UserMenu1Activity.this;

	private void initUI() {
		top_left = (ImageView) findViewById(R.id.top_left);
		top_center = (TextView) findViewById(R.id.top_center);
		top_center.setText(getString(R.string.user_menu1));
		top_right = (Button) findViewById(R.id.top_right);
		top_right.setText(getString(R.string.save));
		edit_password1=(EditText) findViewById(R.id.edit_password1);
		edit_password2=(EditText) findViewById(R.id.edit_password2);
		edit_password3=(EditText) findViewById(R.id.edit_password3);
	}

	private void initListener() {
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// The keyboard is hidden for each field because any one of the three may have
				// focus.
				KeyBoard.hide(context, edit_password1);
				KeyBoard.hide(context, edit_password2);
				KeyBoard.hide(context, edit_password3);
				
				String password1=edit_password1.getText().toString().trim();
				String password2=edit_password2.getText().toString().trim();
				String password3=edit_password3.getText().toString().trim();
				// The old password is only checked for presence here; whether it is correct comes
				// from the server's result.
				if(password1.equals("")||password2.equals("")||password3.equals("")){
					NewToast.makeText(context, R.drawable.warning, "请输入完整的信息!", Toast.LENGTH_SHORT).show();
				}else if(!password2.equals(password3)){
					NewToast.makeText(context, R.drawable.warning, "新密码两次输入不一致!", Toast.LENGTH_SHORT).show();
				}else{
					//修改密码
					ChangePassWord(password1,password2);
				}
			}
		});
	}

	/**
	 * Sign-out happens only when the success dialog's button is pressed, not when the response
	 * arrives.
	 */
	private void ChangePassWord(String oldPssWord,String newPssWord) {
		MyHandler myhandler = new MyHandler() {
			@Override
			public void success(Message msg) {
				Bundle data = msg.getData();
				String info = data.getString("info");
				
				try {
					JSONObject js = new JSONObject(info);
					if(js.getInt("result")==1 )//请求成功
					{
						edit_password1.setText("");
						edit_password2.setText("");
						edit_password3.setText("");
						
						 dialog_one = new DialogAlert_one_btn(context, "提示", "修改密码成功", "确定", new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog_one.dismiss();
								
								UserDB db = new UserDB(context);
								db.updatePassWordByID(new UserSP(context).getUserID());
								db.close();
								
								//关闭session
								new UserSP(context).setUserID("");
								new UserSP(context).setUserName("");
								new UserSP(context).setUserPhoto("");
								
								//发送广播，刷新用户页面
								Intent intent = new Intent();
								intent.setAction(BroadcastReceiverAction.ACTION_UPDATE_USERUI);
								intent.putExtra("type", "other");
								context.sendBroadcast(intent);
							}
						});
						 
					}
					else
					{
						// Every result other than 1, whatever its cause, is shown with this same
						// old-password message.
						dialog_one = new DialogAlert_one_btn(context, "提示", "原密码输入错误", "确定", new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog_one.dismiss();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// A failed request shows nothing and leaves the typed passwords in place.
			@Override
			public void failed(Message msg) {
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid",new UserSP(context).getUserID()));
		params.add(new BasicNameValuePair("oldPwd",oldPssWord));
		params.add(new BasicNameValuePair("pwd",newPssWord));
		new AsyncHttpClientMgr(context, ServerAction.UploadUserPassword, params, myhandler, true);
	}
}
